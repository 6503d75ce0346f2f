package com.mivorio.dev396765.app378077;

final class MetadataLoadCallback implements MetadataCallback {
	final Radio68921 radio;
	final AudioItem item;

	MetadataLoadCallback(final Radio68921 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio68921.clearLoadingState(radio);
		radio.trackTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings so values from an
		// earlier track do not remain.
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
		radio.trackDescription = item.description;
		// All fields are filled before applyTrackInfo, and the dialog is shown last.
		Radio68921.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio68921.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
