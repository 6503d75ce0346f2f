/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68929$18 implements Runnable {

	final Radio68929 radio;

	Radio68929$18(Radio68929 radio) {
		this.radio = radio;
    }

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
