/*
 * Removes dialog 3 from the given Radio68975 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68975ToastRunnable implements Runnable {
	final Radio68975 activity;

	Radio68975ToastRunnable(Radio68975 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast
			.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
