package com.mivorio.dev396765.app378077;

final class Radio119655$17 implements Runnable {
	final Radio119655 radio;
	final AudioItem item;
	
	Radio119655$17(Radio119655 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback when metadata can't be read. Only the item's title and description
		// are shown, and the rest is blanked so that old values do not linger.
		radio.removeDialog(3);

		radio.setItemTrackUnknown();
		radio.updateButtons();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoText();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
