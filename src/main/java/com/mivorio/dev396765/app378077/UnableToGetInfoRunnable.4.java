/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be obtained.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Radio69007 owner;
	
	UnableToGetInfoRunnable(final Radio69007 pre) {
		owner = pre;
	}

	@Override
	public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
        .show();
    }
}
