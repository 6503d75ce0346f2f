package com.mivorio.dev396765.app378077;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio68945 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio68945 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the same track info as the metadata path does with no metadata: item title and
		// description only, other fields empty.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.hideTrackInfoProgress();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
