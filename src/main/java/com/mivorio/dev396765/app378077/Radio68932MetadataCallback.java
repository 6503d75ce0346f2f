/*
 * Callback that fills the track-info fields for one item from media metadata, clears the pending
 * task and pending item, and opens dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio68932MetadataCallback implements MetadataCallback {
	final Radio68932 radio;
	final AudioItem item;

	Radio68932MetadataCallback(Radio68932 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position is reset for the new item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
