/*
 * Takes the metadata read for one audio item, copies it into the radio's track-info fields and
 * opens the track-info dialog. It also logs an analytics event. The title and description always
 * come from the item itself, not from the metadata.
 */
package com.mivorio.dev396765.app378077;

final class Radio119655MetadataCallback implements MetadataCallback {
	final Radio119655 radio;
	final AudioItem item;
	
	Radio119655MetadataCallback(Radio119655 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 opens with the new track info.
		radio.removeDialog(3);
		radio.trackLoader = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier item do not
		// linger.
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
