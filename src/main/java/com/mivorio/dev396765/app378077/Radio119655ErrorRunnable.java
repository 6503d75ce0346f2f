/*
 * Runnable that, when track metadata could not be read, closes dialog 3, drops the pending loader
 * and opens dialog 2 showing only the item's title and description.
 */
package com.mivorio.dev396765.app378077;

final class Radio119655ErrorRunnable implements Runnable {
	final Radio119655 radio;
	final AudioItem item;
	
	Radio119655ErrorRunnable(Radio119655 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.trackLoader = null;
		radio.trackInfoItem = null;

		radio.trackInfoTitle = item.title;
		// Fields without data are set to empty strings rather than null.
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
