/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68928$18 implements Runnable {
	private final Radio68928 radio;

	Radio68928$18(Radio68928 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
