package com.mivorio.dev396765.app378077;

final class Radio119655$15 implements TrackInfoFetcher.ResultListener {
	final Radio119655 radio;
	final AudioItem item;
	
	Radio119655$15(Radio119655 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		radio.doneCheckTrackAvailiable(item, trackInfo);
	}

	@Override
	public final void onError(String htmlBody, int httpStatus) {
		// Only statuses -3 and -1 keep the response body. Any other error is ignored.
		if (httpStatus == -3 || httpStatus == -1) {
			radio.lastBadHtml = htmlBody;
		}
	}
}
