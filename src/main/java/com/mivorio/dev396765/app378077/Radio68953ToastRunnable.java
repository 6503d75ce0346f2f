/*
 * Removes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68953ToastRunnable implements Runnable {
    final Radio68953 activity;

    Radio68953ToastRunnable(Radio68953 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The activity itself is the Context the toast is built from.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
