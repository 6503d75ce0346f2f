/*
 * Closes the owner's dialog 3, then shows the unable_to_get_track_info message as a long toast on
 * the owner activity.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68980ToastRunnable implements Runnable {
    final Radio68980 owner;

    Radio68980ToastRunnable(Radio68980 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
