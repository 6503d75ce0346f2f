/*
 * Runnable that reports a failed track-info lookup with a long toast, using the radio screen as
 * the toast's Context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68977ToastRunnable
	implements Runnable
{

	final Radio68977 radio;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio68977ToastRunnable(Radio68977 radio)
	{
		this.radio = radio;
	}
}
