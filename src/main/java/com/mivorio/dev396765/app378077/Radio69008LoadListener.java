package com.mivorio.dev396765.app378077;

final class Radio69008LoadListener implements StreamInfoTask.LoadListener {
	
	final Radio69008 radio;
	final AudioItem item;
	
	Radio69008LoadListener(Radio69008 radio69008, AudioItem item) {
		radio = radio69008;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String failedHtml, int errorState) {
		// Only error states ERROR_HTTP and ERROR_BAD_HTML keep the HTML. Every other error is ignored.
		if (errorState != StreamInfoTask.ERROR_HTTP && errorState != StreamInfoTask.ERROR_BAD_HTML) {
			return;
		}
		// Keep the failed HTML for later analysis
		radio.lastBadHtml = failedHtml;
	}
}
