/*
 * Closes dialog 3 on the given Radio68937, then shows a long unable_to_get_track_info toast with
 * that object as the Context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68937ToastRunnable implements Runnable {
    final Radio68937	radio;
    Radio68937ToastRunnable(Radio68937 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
