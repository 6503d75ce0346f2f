/*
 * Removes dialog 3 of a Radio68952 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68952$18 implements Runnable
{
    final Radio68952 this$0;
    
    Radio68952$18(final Radio68952 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
