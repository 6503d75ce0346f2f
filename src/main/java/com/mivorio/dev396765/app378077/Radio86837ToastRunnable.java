/*
 * Posted runnable that closes dialog 3 and shows a long toast saying track info could not be
 * obtained, using the outer Radio86837 as context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio86837ToastRunnable
	implements Runnable {

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// No track info dialog follows.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio86837 outer;

	Radio86837ToastRunnable(Radio86837 radio)
	{
		super();
		outer = radio;
	}
}
