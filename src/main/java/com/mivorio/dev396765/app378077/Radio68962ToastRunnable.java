/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68962ToastRunnable implements Runnable {
    Radio68962ToastRunnable(Radio68962 radio) {
        this.radio = radio;
    }
    final Radio68962 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
