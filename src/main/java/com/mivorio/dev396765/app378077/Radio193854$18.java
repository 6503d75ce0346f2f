/*
 * Removes dialog 3 and tells the user that track info could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio193854$18 implements Runnable {
    final Radio193854 radio;

    Radio193854$18(Radio193854 radio193854) {
        super();
        radio = radio193854;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
