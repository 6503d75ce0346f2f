/*
 * Receives track metadata for an item and fills the radio activity's track-info fields from it and
 * from the item. It then replaces dialog 3 with track-info dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app378077;

final class MetadataShowCallback implements MetadataCallback {
	final Radio68959 radio;
	final AudioItem item;

	MetadataShowCallback(Radio68959 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.showDialogsWithAndroidFix();
		radio.trackInfoTitle = item.title;

		// A null metadata result still shows the dialog, with artist, album and year blanked so
		// that earlier values don't linger.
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
		radio.cleanTrackInfoDescription();
		radio.showingTrackInfo = true;
		radio.prepareDialogsForAndroidFix();
		radio.showDialog(2);
		Analytics.logEvent("Radio",
				"Show Track Info", "MediaMetadata");
	}
}
