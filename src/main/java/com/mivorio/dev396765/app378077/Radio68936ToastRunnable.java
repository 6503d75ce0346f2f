/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the radio
 * activity as its context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68936ToastRunnable implements Runnable {
    final Radio68936 radio;

    Radio68936ToastRunnable(Radio68936 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
