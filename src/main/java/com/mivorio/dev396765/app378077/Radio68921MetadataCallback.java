/*
 * MetadataCallback that fills the radio's track-info fields from the item and the received
 * metadata, clears the loader and the info item, removes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68921MetadataCallback implements MetadataCallback {
	final Radio68921 radio;
	final AudioItem item;

	Radio68921MetadataCallback(final Radio68921 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.trackLoader = null;
		radio.trackInfoTitle = item.title;
		// A null metadata still opens the dialog, with artist, album and year set to empty
		// strings, so only the item's title and description appear.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
