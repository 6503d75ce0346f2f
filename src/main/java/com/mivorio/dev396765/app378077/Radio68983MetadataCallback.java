/*
 * Receives TrackMetadata for an AudioItem and shows it in the Radio68983 track-info dialog, with
 * the title and description always taken from the item.
 */
package com.mivorio.dev396765.app378077;

final class Radio68983MetadataCallback implements MetadataCallback {
	final Radio68983 radio;
	final AudioItem item;

	Radio68983MetadataCallback(final Radio68983 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null metadata yields empty strings for artist, album and year rather than nulls.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		// The menu is refreshed only after showingTrackInfo is set to true.
		radio.refreshTrackInfoMenu();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
