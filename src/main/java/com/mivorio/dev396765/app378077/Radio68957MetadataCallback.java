package com.mivorio.dev396765.app378077;

final class Radio68957MetadataCallback implements MetadataCallback {
	final Radio68957 radio;
	final AudioItem item;

	Radio68957MetadataCallback(Radio68957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The pending track-info task is cleared before the fields are filled.
		radio.removeDialog(3);
		radio.trackLoader = null;

		radio.trackInfoTitle = item.title;

		// Null metadata blanks artist, album and year so values from an earlier track are not
		// shown.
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

		// The scroll position is reset before dialog 2 is shown so it opens at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
