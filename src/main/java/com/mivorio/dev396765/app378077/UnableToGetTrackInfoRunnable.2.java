/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio68934 radio;

    UnableToGetTrackInfoRunnable(Radio68934 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
