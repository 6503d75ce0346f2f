/*
 * Callback that removes dialog 3, fills radio's track-info fields from the item and the metadata
 * it receives, shows dialog 2 and logs an analytics event; unlike the fallback runnable, it calls
 * saveDialog after the fields are set.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Radio68994 radio;
	final AudioItem item;

    TrackInfoMetadataCallback(Radio68994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.clearDialog();
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year blank, so the dialog still opens with the
		// title and description.
		if (null != metadata) {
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
		radio.enableShareTrackInfo();
		radio.showingTrackInfo = true;
		radio.saveDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
