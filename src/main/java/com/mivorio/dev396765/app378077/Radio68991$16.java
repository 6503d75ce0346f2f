/*
 * Fills the track info fields of a Radio68991 from the metadata fetched for one AudioItem, then
 * shows the track info dialog in place of the busy dialog and logs the event.
 */
package com.mivorio.dev396765.app378077;

	final class Radio68991$16 implements MetadataCallback {
	final Radio68991 radio;
	final AudioItem item;
		Radio68991$16(Radio68991 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
		@Override
		public final void onMetadata(TrackMetadata metadata) {
		// dialog 3 is the busy dialog, dialog 2 the track info dialog
		radio.removeDialog(3);
		Radio68991.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are set to empty strings, so the dialog never
		// shows values left from an earlier track.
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
		// The views are refreshed only after every field is set, and the dialog is prepared and
		// shown after that.
		Radio68991.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio68991.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	
		
	};
