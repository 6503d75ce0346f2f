/*
 * Runnable that removes dialog 3 from the held Radio119655 and then shows a long toast from a
 * string resource.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio119655ToastRunnable implements Runnable {
	final Radio119655 radio;
	
	Radio119655ToastRunnable(Radio119655 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
