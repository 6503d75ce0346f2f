/*
 * Applies one metadata lookup result to a Radio68975 activity. It removes dialog 3, clears the
 * pending task and item, fills the activity's track info fields from the item and the metadata,
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68975MetadataCallback implements MetadataCallback {
	final Radio68975 activity;
	final AudioItem item;

	Radio68975MetadataCallback(Radio68975 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank; title and
		// description come from the item either way.
		if (trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
