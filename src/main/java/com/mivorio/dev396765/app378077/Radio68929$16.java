/*
 * When metadata for an AudioItem arrives, fills the activity's track-info fields from it and from
 * the item. It then replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68929$16 implements MetadataCallback {

	final Radio68929 radio;
	final AudioItem item;

	Radio68929$16(Radio68929 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// With no metadata, artist, album and year are set to empty strings, so the dialog shows
		// only title and description.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
        }
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// The state is applied and the flag set before the view refresh and the dialog, so both
		// see the new values.
		this.radio.applyTrackInfoState();
		this.radio.showingTrackInfo = true;
		this.radio.refreshTrackInfoView();
		this.radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
