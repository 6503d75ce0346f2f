/*
 * Runnable that closes dialog 3 on the Radio68958 screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68958$18 implements Runnable {
    final /* synthetic */ Radio68958 radio;

    Radio68958$18(Radio68958 radio68958) {
        radio = radio68958;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
