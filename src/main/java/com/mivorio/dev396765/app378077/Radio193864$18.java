/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

/** Anonymous class of Radio193864 */
final class Radio193864$18 implements Runnable {
	final Radio193864 radio;

	Radio193864$18(Radio193864 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
