/*
 * Removes dialog 3 from the Radio68968 screen and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68968ToastRunnable implements Runnable {

    Radio68968ToastRunnable(Radio68968 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, com.mivorio.dev396765.app378077.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio68968 outer;
}
