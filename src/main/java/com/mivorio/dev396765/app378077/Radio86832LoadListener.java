package com.mivorio.dev396765.app378077;

final class Radio86832LoadListener implements StreamInfoTask.LoadListener {

	final Radio86832 radio;
	final AudioItem item;
	
	Radio86832LoadListener(Radio86832 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 meta) {
		radio.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String html, int code) {
		// Only ERROR_HTTP and ERROR_BAD_HTML keep the HTML in radio.lastBadHtml; all other codes
		// are ignored.
		switch(code) {
		case StreamInfoTask.ERROR_HTTP:
		case StreamInfoTask.ERROR_BAD_HTML:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
}
