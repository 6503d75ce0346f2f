/*
 * Fills the activity's track-info fields for a local track and opens the track-info dialog. With
 * null metadata, the artist, album and year become empty strings. The title and description always
 * come from the audio item.
 */
package com.mivorio.dev396765.app378077;

/**
 * Shows the meta-data of a local track in the player
 */
class LocalMetadataCallback implements MetadataCallback {

	final Radio68933 activity;
	final AudioItem item;

	public LocalMetadataCallback(Radio68933 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void onMetadata(TrackMetadata metaData) {
		// Got the meta-data
		// Cancel the dialog if there's one showing
		activity.removeDialog(3);

		// Clears the old info before the new fields are assigned.
		activity.clearTrackInfo();

		activity.trackInfoTitle = item.title;
		if (metaData != null) {
			activity.trackInfoArtist = metaData.artist;
			activity.trackInfoAlbum = metaData.album;
			activity.trackInfoYear = metaData.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDescription();
		activity.showingTrackInfo = true;
		activity.updatePlayBackText();
		activity.showDialog(2);

		// The label tells this path apart from the asset-error one.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
