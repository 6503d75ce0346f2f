/*
 * Closes the owner's dialog 3, then shows a long unable_to_get_track_info toast, with the owner as
 * the toast's Context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio69022ToastRunnable implements Runnable {
    final Radio69022 owner;

    Radio69022ToastRunnable(Radio69022 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
