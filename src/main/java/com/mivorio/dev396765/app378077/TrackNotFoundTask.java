/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackNotFoundTask implements Runnable {
	final Radio68956 outer;
	
	TrackNotFoundTask(Radio68956 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
