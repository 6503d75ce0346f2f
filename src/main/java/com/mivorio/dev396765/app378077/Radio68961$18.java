/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast over the owner.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68961$18 implements Runnable {
    final Radio68961 owner;

    Radio68961$18(Radio68961 radio) {
        super();
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
