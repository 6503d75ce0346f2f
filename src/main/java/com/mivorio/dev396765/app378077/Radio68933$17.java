package com.mivorio.dev396765.app378077;

/**
 * Shows the track-info dialog with only the item's title and description, leaves the other fields
 * empty, and logs an analytics event for this case.
 */
class AssignAssetDataRunnable implements Runnable {

	final Radio68933 activity;
	final AudioItem item;

	public AssignAssetDataRunnable(Radio68933 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void run() {
		// Cancel the dialog if there's one showing
		activity.removeDialog(3);

		activity.clearTrackInfo();
		// Unlike LocalMetadataCallback, the playback text is refreshed before the fields are set.
		activity.updatePlayBackText();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
