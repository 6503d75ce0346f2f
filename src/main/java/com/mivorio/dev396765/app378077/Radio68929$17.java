/*
 * Shows track info with only the item's title and description when metadata could not be read, and
 * logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68929$17 implements Runnable {

	final Radio68929 radio;
	final AudioItem item;

	Radio68929$17(Radio68929 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
    }

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.refreshTrackInfoView();
		// Every field but title and description is blanked, since this path has no metadata to
		// offer.
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.applyTrackInfoState();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info",
					            "Error (AssetFileDescriptor)");
    }
}
