/*
 * Runnable that dismisses dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.mivorio.dev396765.app378077;

final class Radio69020$18 implements Runnable {
	final com.mivorio.dev396765.app378077.Radio69020 radio;

	Radio69020$18(com.mivorio.dev396765.app378077.Radio69020 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
