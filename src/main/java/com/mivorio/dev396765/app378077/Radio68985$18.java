/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68985$18 implements Runnable {
    final Radio68985 outer;

    Radio68985$18(final Radio68985 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
