/*
 * Fills the radio's track info fields from retrieved metadata plus the item's title and
 * description, closes the metadata retriever, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackMetadataCallback implements MetadataCallback {
final Radio68940 radio;
final AudioItem item;
TrackMetadataCallback(Radio68940 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
}
@Override
public final void onMetadata(TrackMetadata trackMetadata) {
	radio.removeDialog(3);
	radio.closeTrackInfoMediaMetadataRetriever();
	radio.trackInfoTitle = item.title;
	// A null result still shows the dialog, with artist, album and year left blank.
	if(trackMetadata != null) {
		radio.trackInfoArtist = trackMetadata.artist;
		radio.trackInfoAlbum = trackMetadata.album;
		radio.trackInfoYear = trackMetadata.year;
	} else {
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
	}
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.updateTrackInfoText();
	radio.showingTrackInfo = true;
	radio.updateAndroidSharingProviders();
	radio.showDialog(2);
	Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
}
}
