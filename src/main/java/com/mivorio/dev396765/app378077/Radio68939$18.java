/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on radio.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68939$18 implements Runnable {
    final Radio68939 radio;

    Radio68939$18(Radio68939 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
