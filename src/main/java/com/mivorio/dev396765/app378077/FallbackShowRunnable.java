/*
 * Shows track-info dialog 2 for an item using only its title and description, clearing the artist,
 * album, year and shoutcast fields. It then logs an analytics event marking the
 * AssetFileDescriptor error case.
 */
package com.mivorio.dev396765.app378077;

final class FallbackShowRunnable implements Runnable {
	final Radio68959 radio;
	final AudioItem item;

	FallbackShowRunnable(Radio68959 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.showDialogsWithAndroidFix();
		radio.prepareDialogsForAndroidFix();
		radio.trackInfoTitle = item.title;
		// These are blanked so that no values from a previously shown track remain in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.cleanTrackInfoDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
