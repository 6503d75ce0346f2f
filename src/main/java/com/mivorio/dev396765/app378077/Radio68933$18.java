/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev396765.app378077;

class ReportNoInfoRunnable implements Runnable {

	final Radio68933 activity;

	public ReportNoInfoRunnable(Radio68933 activity) {
		this.activity = activity;
	}

	public void run() {
		// Cancel the dialog if there's one showing
		activity.removeDialog(3);

		android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
