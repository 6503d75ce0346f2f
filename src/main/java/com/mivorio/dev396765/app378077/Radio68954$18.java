/*
 * Closes dialog 3 and shows a toast saying track info is unavailable; the literal 1 given to
 * makeText equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68954$18 implements Runnable {

    final Radio68954 activity;

    Radio68954$18(Radio68954 activity) {
        super();
        this.activity = activity;
        return;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
