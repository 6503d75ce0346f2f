package com.mivorio.dev396765.app378077;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio68924 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio68924 aRadio, AudioItem aItem) {
		radio = aRadio;
		item = aItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio68924.access$5200(radio);
		Radio68924.access$5400(radio);
		// Falls back to the item's own title and description with the other fields empty, then
		// shows the same dialog as MetadataLoadCallback.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio68924.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
