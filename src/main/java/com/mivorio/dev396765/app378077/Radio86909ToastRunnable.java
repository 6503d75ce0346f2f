package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio86909ToastRunnable implements Runnable {
    final Radio86909 this$0;
    
    Radio86909ToastRunnable(final Radio86909 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast; no track info dialog opens.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
