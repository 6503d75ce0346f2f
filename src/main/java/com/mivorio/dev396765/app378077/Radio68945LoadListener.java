package com.mivorio.dev396765.app378077;

final class Radio68945LoadListener implements StreamInfoTask.LoadListener {
	final Radio68945 radio;
	final AudioItem item;

	Radio68945LoadListener(Radio68945 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types ERROR_HTTP and ERROR_BAD_HTML keep the returned HTML on the radio. All others are dropped.
		switch (errorType) {
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_BAD_HTML:
				radio.lastBadHtml = html;
				break;
				
			default:
				break;
		}
	}
}
