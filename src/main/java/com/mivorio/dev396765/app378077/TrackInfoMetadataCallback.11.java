/*
 * Fills the activity's track info fields from media metadata plus the item's own title and
 * description, then opens the track info dialog and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Radio86840 activity;
	final AudioItem item;

	TrackInfoMetadataCallback(Radio86840 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// dismiss the loading dialog (3) and show the track info dialog (2)
		activity.removeDialog(3);
		activity.hideTrackInfoProgress();
		
		activity.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are blanked; the Shoutcast field is blanked in
		// both cases.
		if (metadata!=null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {		
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoMenu();
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
