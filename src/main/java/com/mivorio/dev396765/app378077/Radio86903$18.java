package com.mivorio.dev396765.app378077;

import android.widget.Toast;

/**
 * Runnable to show unable to get track info
 */
final class Radio86903$18 implements Runnable {

    @Override
    public void run() {

        // Dismiss the "retrieving track info" dialog
        radio.removeDialog(3);

        // Only the progress dialog is dismissed. Track info fields and showingTrackInfo are left
        // unchanged.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio86903 radio;

    Radio86903$18(Radio86903 radio) {

        this.radio = radio;
    }
}
