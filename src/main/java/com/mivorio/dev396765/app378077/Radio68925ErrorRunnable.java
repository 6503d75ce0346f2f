/*
 * Fills the activity's track-info fields from the audio item's title and description only, with
 * empty artist, album, year and shoutcast text, then removes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68925ErrorRunnable implements Runnable {
	private final Radio68925 activity;
	private final AudioItem audioItem;

	Radio68925ErrorRunnable(Radio68925 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackLoader = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog, as in the metadata callback.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
