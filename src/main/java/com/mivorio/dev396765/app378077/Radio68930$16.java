/*
 * Fills the radio screen's track-info fields from one captured item plus fetched metadata, then
 * swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68930$16
		implements MetadataCallback
{
	final Radio68930 radio;
	final AudioItem item;

	Radio68930$16( Radio68930 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata( TrackMetadata metadata )
	{
		radio.removeDialog(3);
		radio.clearTrackInfoFields();
		radio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year instead, so the dialog still opens with
		// title and description.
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
		radio.updateTrackInfoLayout();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
