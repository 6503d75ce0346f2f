/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoToastRunnable
    implements Runnable
  {
	final Radio69001 owner;
    
    TrackInfoToastRunnable(Radio69001 owner)
    {
      this.owner = owner;
    }

    public final void run()
    {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
