/*
 * Removes the owner's dialog and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68920$18 implements Runnable {
    final Radio68920 owner;

    Radio68920$18(Radio68920 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
