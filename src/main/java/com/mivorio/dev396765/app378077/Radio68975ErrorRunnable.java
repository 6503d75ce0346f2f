/*
 * Runs on the Radio68975 screen when metadata for one item cannot be read: it removes dialog 3,
 * drops the pending task and item, fills the track info fields and shows dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio68975ErrorRunnable implements Runnable {
	final Radio68975 activity;
	final AudioItem item;

	Radio68975ErrorRunnable(Radio68975 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fallback shows only the item's title and description, with every other field blank.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// The event label sets this path apart from the MediaMetadata one.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
