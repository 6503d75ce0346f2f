/*
 * Passes the result of one audio item's stream info load back to its radio: a successful load
 * shows the track info, and an HTTP or bad-HTML error stores its text.
 */
package com.mivorio.dev396765.app378077;

final class Radio68931LoadListener implements StreamInfoTask.LoadListener {
	
	final Radio68931 radio;
	final AudioItem audioItem;
	
	Radio68931LoadListener(Radio68931 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata2 trackInfo) {
		radio.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String streamUrl, int reason) {

		// Only reasons -3 and -1 record the stream URL; other reasons are ignored.
		if ((reason == StreamInfoTask.ERROR_HTTP) || (reason == StreamInfoTask.ERROR_BAD_HTML)) {
			// Overwritten and never cleared here, so it keeps only the latest such error.
			radio.lastBadHtml = streamUrl;
		}
	}
}
