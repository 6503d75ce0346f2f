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
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_BAD_HTML keep the url. Any other error is ignored.
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
			radio.lastBadHtml = url;
		}
	}
}
