/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
final Radio86831 this$0;

ToastErrorRunnable(Radio86831 radio86831)
{
	this$0 = radio86831;
}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
