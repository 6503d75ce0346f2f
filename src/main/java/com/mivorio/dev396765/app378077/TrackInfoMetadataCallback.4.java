/*
 * Fills Radio68956's track-info fields from the item and the metadata, refreshes the views, hides
 * the audio panels and swaps dialog 3 for dialog 2, then logs the event.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Radio68956 outer;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Radio68956 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata track) {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		// A null track blanks artist, album and year so values left in the shared fields from an
		// earlier item are not shown.
		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.hideAudioPanels();
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
