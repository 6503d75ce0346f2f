/*
 * Handles the error path of a track-info request on the given Radio68931: it closes dialog 3,
 * clears the pending task and item, blanks the metadata fields and shows dialog 2 with the item's
 * title and description.
 */
package com.mivorio.dev396765.app378077;

final class Radio68931ErrorRunnable implements Runnable {

	final Radio68931 radio;
	final AudioItem audioItem;

	Radio68931ErrorRunnable(Radio68931 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackTitle = audioItem.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
