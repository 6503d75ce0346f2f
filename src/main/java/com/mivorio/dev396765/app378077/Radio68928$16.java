/*
 * Metadata callback for one audio item: it removes dialog 3, stops the refresh progress, fills the
 * radio's track-info fields from the item and the metadata, shows the track-info layout and dialog
 * 2, and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68928$16 implements MetadataCallback {
	private final Radio68928 radio;
	
	private final AudioItem item;
	
	Radio68928$16(Radio68928 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio68928.stopRefreshProgress(radio);
		radio.trackInfoTitle = item.title;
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
		Radio68928.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio68928.showTrackInfoLayout(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
