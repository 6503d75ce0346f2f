/*
 * Receives track metadata for an audio item, copies its artist, album and year into the activity's
 * track-info fields, then removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68925MetadataCallback implements MetadataCallback {
	private final Radio68925 activity;
	private final AudioItem audioItem;

	Radio68925MetadataCallback(Radio68925 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		activity.removeDialog(3);
		activity.trackLoader = null;
		activity.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with empty artist, album and year, and the title
		// and description from the audio item.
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
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		// Set before the dialog is shown.
		activity.showingTrackInfo = true;
		// The item is cleared and the loader is dropped, so the dialog is driven only by the
		// fields set here.
		activity.trackInfoItem = null;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
