/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast,
 * leaving every track-info field untouched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68944ToastRunnable implements Runnable
{
	final Radio68944 owner;

	Radio68944ToastRunnable(Radio68944 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// No track info dialog is shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
