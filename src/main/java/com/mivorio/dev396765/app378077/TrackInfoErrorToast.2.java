/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio68922 radio;

    TrackInfoErrorToast(Radio68922 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);

        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
