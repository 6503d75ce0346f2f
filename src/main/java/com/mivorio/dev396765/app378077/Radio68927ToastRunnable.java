/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68927ToastRunnable implements Runnable {
    Radio68927ToastRunnable(final Radio68927 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Radio68927 outer;
}
