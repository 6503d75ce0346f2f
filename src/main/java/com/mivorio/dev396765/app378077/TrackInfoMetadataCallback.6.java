/*
 * Fills Radio68987's track info from an AudioItem plus TrackMetadata, closes dialog 3, shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Radio68987 radio;
	final AudioItem item;

	TrackInfoMetadataCallback(Radio68987 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);

		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null metadata leaves artist, album and year as empty strings rather than null, as the
		// error task does.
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
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		// Here the panel is prepared after the fields are set, whereas the error task prepares it
		// before setting them.
		radio.prepareTrackInfoPanel();
		radio.showDialog(2);	// track info dialog

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
