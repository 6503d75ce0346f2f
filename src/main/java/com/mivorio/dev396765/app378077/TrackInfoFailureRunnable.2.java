/*
 * Closes the track info progress dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio68986 outer;

    TrackInfoFailureRunnable(Radio68986 radio) {
        super();
        outer = radio;
    }

    @Override
    public final void run() {
        // dialog 3: track info progress
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
