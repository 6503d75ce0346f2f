package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68931ToastRunnable implements Runnable {

	final Radio68931 radio;

	Radio68931ToastRunnable(Radio68931 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Dialog 3 is closed with no dialog after it.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
