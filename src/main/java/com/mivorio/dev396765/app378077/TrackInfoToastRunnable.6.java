/*
 * Closes the loading dialog on the Radio86907 and shows the unable_to_get_track_info string as a
 * long toast, leaving the track-info fields and artwork untouched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoToastRunnable
        implements Runnable
{
    final com.mivorio.dev396765.app378077.Radio86907 radio;
    
    TrackInfoToastRunnable(
            com.mivorio.dev396765.app378077.Radio86907 r)
    {
    	radio = r;
    }
    
    @Override
    public final void run()
    {
		// Dialog 3 is the loading dialog
		radio.removeDialog(3);
        android.widget.Toast.makeText(
            radio,
            com.mivorio.dev396765.app378077.R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
