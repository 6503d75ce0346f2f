/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio119649$18 implements Runnable {
    final Radio119649 radio;

    Radio119649$18(final Radio119649 radioOuter) {
        radio = radioOuter;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
