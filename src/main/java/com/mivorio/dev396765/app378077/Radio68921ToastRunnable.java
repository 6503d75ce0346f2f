/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68921ToastRunnable implements Runnable {
	final Radio68921 radio;

	Radio68921ToastRunnable(final Radio68921 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
