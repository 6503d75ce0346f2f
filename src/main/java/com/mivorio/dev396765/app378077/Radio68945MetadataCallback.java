/*
 * Receives metadata for the item, copies its artist, album and year into the radio's track-info
 * fields, clears infoTask and pendingItem, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio68945MetadataCallback implements MetadataCallback {
	final Radio68945 radio;
	final AudioItem item;

	Radio68945MetadataCallback(Radio68945 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata m) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;

		// With null metadata those three fields are blanked instead, so the dialog still opens
		// with the title and description.
		if (m != null) {
			radio.trackInfoArtist = m.artist;
			radio.trackInfoAlbum = m.album;
			radio.trackInfoYear = m.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
