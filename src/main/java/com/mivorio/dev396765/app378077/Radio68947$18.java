/*
 * Runnable that removes dialog 3 on the Radio68947 it holds and reports, in a long toast, that
 * track info could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68947$18 implements Runnable {
	
	Radio68947$18(Radio68947 radio) {
		this.radio = radio;
	}
	
	private final Radio68947 radio;
	
	@Override
	public final void run() {
        // Dismiss the progress dialog (3)
        radio.removeDialog(3);
        Toast.makeText(
            radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
	}
}
