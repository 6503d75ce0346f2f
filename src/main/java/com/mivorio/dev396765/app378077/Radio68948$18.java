/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Radio68948 as the toast context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68948$18 implements Runnable {
    final Radio68948 radio;

    Radio68948$18(Radio68948 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
