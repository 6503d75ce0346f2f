/*
 * Removes dialog 3 from the outer Radio68978, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

/** Local class implementing Runnable. */
final class Radio68978ToastRunnable implements Runnable {
	final Radio68978 radio;
	Radio68978ToastRunnable (final Radio68978 outer)
	{
		radio = outer;
	}
	
	@Override
	public void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, 
    			com.mivorio.dev396765.app378077.R.string.unable_to_get_track_info, 
    			Toast.LENGTH_LONG).show();
	}
}
