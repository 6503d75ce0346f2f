package com.mivorio.dev396765.app378077;

final class Radio68957LoadListener implements StreamInfoTask.LoadListener {
	final Radio68957 radio;
	final AudioItem item;

	Radio68957LoadListener(Radio68957 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 metadata) {
		radio.onStreamInfoLoaded(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only ERROR_BAD_HTML and ERROR_HTTP keep the returned html in lastBadHtml. Every other error code is
		// dropped.
		switch (code) {
		case StreamInfoTask.ERROR_BAD_HTML:
		case StreamInfoTask.ERROR_HTTP:
			radio.lastBadHtml = html;
			return;
		}
	}
}
