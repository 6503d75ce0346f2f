/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the owner.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68935$18 implements Runnable {

    Radio68935$18(Radio68935 radio68935) {
        this.owner = radio68935;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio68935 owner;
}
