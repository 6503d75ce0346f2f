/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio68942 radio;
	
	TrackInfoFailedRunnable(Radio68942 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run() {
	    radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
