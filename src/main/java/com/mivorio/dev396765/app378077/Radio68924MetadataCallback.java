/*
 * Metadata callback that closes dialog 3, fills the radio's track info fields from the item and
 * the received metadata, then opens dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio68924MetadataCallback implements MetadataCallback {
	final Radio68924 radio;
	final AudioItem item;

	Radio68924MetadataCallback(Radio68924 aRadio, AudioItem aItem) {
		radio = aRadio;
		item = aItem;
	}

	@Override
	public final void onMetadata(TrackMetadata aMeta) {
		radio.removeDialog(3);
		radio.trackLoader = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (aMeta != null) {
			radio.trackInfoArtist = aMeta.artist;
			radio.trackInfoAlbum = aMeta.album;
			radio.trackInfoYear = aMeta.year;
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
