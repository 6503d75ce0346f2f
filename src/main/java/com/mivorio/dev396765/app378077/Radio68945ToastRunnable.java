/*
 * Posted to a Radio68945 screen to close dialog 3 and show a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68945ToastRunnable implements Runnable {
	final Radio68945 radio;

	Radio68945ToastRunnable(Radio68945 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
