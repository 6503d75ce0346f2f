/*
 * Removes managed dialog 3 from the radio activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68924ToastRunnable implements Runnable {
	final Radio68924 radio;

	Radio68924ToastRunnable(Radio68924 aRadio) {
		radio = aRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
