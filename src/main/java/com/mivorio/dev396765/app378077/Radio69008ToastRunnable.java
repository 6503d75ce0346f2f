/*
 * Runnable that removes the owner's dialog 3, then shows a long toast with the
 * unable_to_get_track_info message, using the owner as Context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio69008ToastRunnable implements Runnable {
	
	final Radio69008 radio;
	Radio69008ToastRunnable(Radio69008 radio69008) {
		radio = radio69008;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
