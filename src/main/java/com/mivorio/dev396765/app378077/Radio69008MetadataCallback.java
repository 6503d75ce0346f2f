/*
 * Fills the radio's track-info fields from one AudioItem and the metadata delivered for it, then
 * shows the track-info dialog and records an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio69008MetadataCallback implements MetadataCallback {
	
	final Radio69008 radio;
	final AudioItem item;
	
	Radio69008MetadataCallback(Radio69008 radio69008, AudioItem item) {
		radio = radio69008;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {

		radio.removeDialog(3);
		// Clears the loader reference because this request has finished.
		radio.trackLoader = null;						
		radio.trackInfoTitle = item.title;		

		// Null metadata resets artist, album and year to empty strings so no values from an
		// earlier item remain.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;	
			radio.trackInfoAlbum = metadata.album;	
			radio.trackInfoYear = metadata.year;		
		} else {
			radio.trackInfoArtist = "";	
			radio.trackInfoAlbum = "";	
			radio.trackInfoYear = "";		
		}
		radio.trackInfoShoutcast = "";	// No ShoutCast issue.
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
