/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable, using the outer
 * Radio68963 as the Context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68963ToastRunnable implements Runnable {

    final Radio68963 radio;

    Radio68963ToastRunnable(Radio68963 outer) {
        radio = outer;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
