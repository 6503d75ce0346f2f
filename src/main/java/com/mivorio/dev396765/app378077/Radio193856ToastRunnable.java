package com.mivorio.dev396765.app378077;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info is unavailable.
 */
final class Radio193856ToastRunnable implements Runnable {
    final Radio193856 this$0;

    Radio193856ToastRunnable(Radio193856 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
