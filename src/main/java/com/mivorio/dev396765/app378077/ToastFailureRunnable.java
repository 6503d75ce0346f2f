package com.mivorio.dev396765.app378077;

import android.widget.Toast;

/**
 * Failure path that only closes dialog 3 and shows a toast. No track info dialog is opened.
 */
final class ToastFailureRunnable
	implements
		Runnable
{
	final Radio119647 radio;
	ToastFailureRunnable(Radio119647 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		// Close the dialog shown while waiting
		radio.removeDialog(3);

		// Notify the user of failure in a Toast
		Toast.makeText(radio, R.string.unable_to_get_track_info,
		  Toast.LENGTH_LONG).show();
	}
}
