package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener {
	final Radio68921 radio;
	final AudioItem item;

	TrackInfoLoadListener(final Radio68921 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		Radio68921.showTrackInfo(radio, item, trackInfo);
	}

	@Override
	public final void onLoadError(final String errorBody, final int responseCode) {
		// Only response codes -3 and -1 keep the error body in lastBadHtml; other failures are
		// ignored.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = errorBody;
		}
	}
}
