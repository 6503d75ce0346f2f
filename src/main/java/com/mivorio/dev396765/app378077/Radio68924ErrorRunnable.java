package com.mivorio.dev396765.app378077;

final class Radio68924ErrorRunnable implements Runnable {
	final Radio68924 radio;
	final AudioItem item;

	Radio68924ErrorRunnable(Radio68924 aRadio, AudioItem aItem) {
		radio = aRadio;
		item = aItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackLoader = null;
		radio.trackInfoItem = null;
		// Falls back to the item's own title and description with the other fields empty, then
		// shows the same dialog as Radio68924MetadataCallback.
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
