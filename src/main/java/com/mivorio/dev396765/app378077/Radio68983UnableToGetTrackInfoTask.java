/*
 * Removes dialog 3 from the Radio68983 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class Radio68983UnableToGetTrackInfoTask implements Runnable {
	final Radio68983 radio;

	Radio68983UnableToGetTrackInfoTask(final Radio68983 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
