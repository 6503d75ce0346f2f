/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving radio's
 * track-info fields unchanged.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio193856ToastRunnable implements Runnable {
    final Radio193856 radio;

    Radio193856ToastRunnable(Radio193856 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
