/*
 * Closes dialog 3 and shows a toast saying that track info could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable
{
    final Radio68938 owner;
    
    TrackInfoToastRunnable(Radio68938 owner)
    {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
