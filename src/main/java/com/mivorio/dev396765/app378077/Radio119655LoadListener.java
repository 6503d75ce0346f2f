package com.mivorio.dev396765.app378077;

final class Radio119655LoadListener implements StreamInfoTask.LoadListener {
	final Radio119655 radio;
	final AudioItem item;
	
	Radio119655LoadListener(Radio119655 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String htmlBody, int httpStatus) {
		// Only statuses -3 and -1 keep the response body. Any other error is ignored.
		if (httpStatus == -3 || httpStatus == -1) {
			radio.lastBadHtml = htmlBody;
		}
	}
}
