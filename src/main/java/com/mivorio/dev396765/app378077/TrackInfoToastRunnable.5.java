/*
 * Runs when track info cannot be fetched: removes the loading dialog and shows a long toast
 * instead of the info dialog.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	final Radio86840 activity;

	TrackInfoToastRunnable(Radio86840 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// dismiss the loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
