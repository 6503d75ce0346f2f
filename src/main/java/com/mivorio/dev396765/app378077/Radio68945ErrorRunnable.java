/*
 * When run, fills the radio's track-info fields from the item alone, leaving artist, album, year
 * and shoutcast blank, clears infoTask and pendingItem, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio68945ErrorRunnable implements Runnable {
	final Radio68945 radio;
	final AudioItem item;

	Radio68945ErrorRunnable(Radio68945 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The new text starts unscrolled.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
