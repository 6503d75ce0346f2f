/*
 * Fills Radio69017's track-info fields from a metadata lookup for one item, then replaces dialog 3
 * with dialog 2 and logs the metadata source.
 */
package com.mivorio.dev396765.app378077;

final class TrackMetadataCallback implements MetadataCallback {

    TrackMetadataCallback(Radio69017 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
	radio.removeDialog(3);
	Radio69017.clearTrackInfoViews(radio);
	radio.trackInfoTitle = item.title;
    	// Null metadata still opens the dialog, with artist, album and year blank and the title
    	// and description taken from the item.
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
    	Radio69017.prepareTrackInfo(radio);
    	radio.showingTrackInfo = true;
    	// Here the layout is updated after the fields are prepared.
    	Radio69017.updateTrackInfoLayout(radio);
    	radio.showDialog(2);
    	Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
    final Radio69017 radio;
}
