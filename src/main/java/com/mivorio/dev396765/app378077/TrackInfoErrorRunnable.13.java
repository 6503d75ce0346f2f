/*
 * Fallback for when track details cannot be read: replaces the loading dialog with the track info
 * dialog, filled only with the item's title and description.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio86840 activity;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio86840 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// dismiss the loading dialog (3) and show the track info dialog (2)
		activity.removeDialog(3);
		activity.hideTrackInfoProgress();
		activity.updateTrackInfoMenu();
		
		activity.trackInfoTitle = item.title;
		// The other fields are blanked so values from an earlier track do not remain.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
