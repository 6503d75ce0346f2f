package com.mivorio.dev396765.app378077;

final class Radio68957$16 implements MetadataCallback {
	final Radio68957 radio;
	final AudioItem item;

	Radio68957$16(Radio68957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The pending track-info task is cancelled first so it cannot overwrite these fields
		// afterwards.
		radio.removeDialog(3);
		radio.cancelTrackInfoTask();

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

		// Fields are refreshed before dialog 2 is shown so it opens with the current values.
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.removeTrackInfoDialog();
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
