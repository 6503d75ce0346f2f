/*
 * Fills the Radio68931 track-info fields when metadata arrives for the item, closes dialog 3,
 * clears the pending task and item, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68931MetadataCallback implements MetadataCallback {

	final Radio68931 radio;
	final AudioItem audioItem;
	
	Radio68931MetadataCallback(Radio68931 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {

		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackTitle = audioItem.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (metadata != null) {
			radio.trackArtist = metadata.artist;
			radio.trackAlbum = metadata.album;
			radio.trackYear = metadata.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
