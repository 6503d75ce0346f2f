/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained, with no
 * dialog 2 shown.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68941$18 implements Runnable {
    final Radio68941 radio;

    Radio68941$18(Radio68941 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
