/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable, using Radio68987 as the
 * Context.
 */
package com.mivorio.dev396765.app378077;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {
	final Radio68987 radio;

	TrackInfoUnavailableTask(Radio68987 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
