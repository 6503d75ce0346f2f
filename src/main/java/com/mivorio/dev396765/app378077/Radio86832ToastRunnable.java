/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the radio
 * as the context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio86832ToastRunnable implements Runnable {
	
	final Radio86832 radio;
	
	Radio86832ToastRunnable(Radio86832 radio) {
		this.radio = radio;
	}

    @Override
    public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
