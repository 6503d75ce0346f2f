/*
 * Closes dialog 3 and clears the pending loader and item, then opens dialog 2 with only the item's
 * title and description, blanks the other track-info fields, and logs an "Error
 * (AssetFileDescriptor)" analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68957ErrorRunnable implements Runnable {
	final Radio68957 radio;
	final AudioItem item;

	Radio68957ErrorRunnable(Radio68957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackLoader = null;
		radio.trackInfoItem = null;

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
