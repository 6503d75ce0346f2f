/*
 * Removes dialog 3 and shows a long toast that track info could not be fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68925ToastRunnable implements Runnable {
	private final Radio68925 activity;

	Radio68925ToastRunnable(Radio68925 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
