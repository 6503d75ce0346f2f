/*
 * Closes dialog 3 on the radio and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio86909ToastRunnable implements Runnable {
    final Radio86909 radio;
    
    Radio86909ToastRunnable(final Radio86909 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
