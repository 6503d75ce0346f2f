/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using radio as
 * the toast's Context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {
    final Radio68951 radio;

    TrackInfoToastTask(Radio68951 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
