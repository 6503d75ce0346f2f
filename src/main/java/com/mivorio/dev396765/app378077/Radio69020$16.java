/*
 * Metadata callback that resets the radio's track-info fields. It takes the title and description
 * from the AudioItem and the artist, album and year from the metadata, using blanks when the
 * metadata is null. It then exports the fields, marks them as showing, refreshes the track menu,
 * swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio69020$16 implements MetadataCallback {
	final com.mivorio.dev396765.app378077.Radio69020 radio;
	final com.mivorio.dev396765.app378077.AudioItem audioItem;
	
	Radio69020$16(com.mivorio.dev396765.app378077.Radio69020 radio, com.mivorio.dev396765.app378077.AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = audioItem.title;
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.exportTrackInfo();
		radio.showingTrackInfo = true;
		radio.setShowTrackMenu();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
