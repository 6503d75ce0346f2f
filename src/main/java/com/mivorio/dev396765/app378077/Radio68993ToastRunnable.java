/*
 * Removes dialog 3 on the radio and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68993ToastRunnable
implements Runnable
{
	final Radio68993 radio;

	Radio68993ToastRunnable(Radio68993 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
