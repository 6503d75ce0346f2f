/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68932ToastRunnable implements Runnable {
	final Radio68932 radio;

	Radio68932ToastRunnable(Radio68932 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
