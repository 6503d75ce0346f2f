/*
 * Dismisses dialog 3 on the radio activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	final Radio68959 radio;

	ErrorToastRunnable(
			Radio68959 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
