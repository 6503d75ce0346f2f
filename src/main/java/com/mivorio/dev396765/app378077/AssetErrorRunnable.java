package com.mivorio.dev396765.app378077;

final class AssetErrorRunnable implements Runnable {
	final Radio68921 radio;
	final AudioItem item;

	AssetErrorRunnable(final Radio68921 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio68921.clearLoadingState(radio);
		Radio68921.prepareTrackInfoDialog(radio);
		// Only the item's title and description are known here; the other fields are blanked so
		// nothing from an earlier track shows.
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio68921.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
