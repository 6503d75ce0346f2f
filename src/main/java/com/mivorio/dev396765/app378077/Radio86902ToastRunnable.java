/*
 * When run, dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio86902ToastRunnable implements Runnable {
    final Radio86902 activity;

    Radio86902ToastRunnable(Radio86902 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
