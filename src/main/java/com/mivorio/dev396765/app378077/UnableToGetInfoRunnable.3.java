/*
 * A Runnable that removes dialog 3 and shows a long toast telling the user that track info could
 * not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Radio68994 radio;

    UnableToGetInfoRunnable(Radio68994 radio) {
        this.radio = radio;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
