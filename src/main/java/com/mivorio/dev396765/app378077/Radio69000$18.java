/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio69000$18 implements Runnable {
    final Radio69000 outer;

    Radio69000$18(Radio69000 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
