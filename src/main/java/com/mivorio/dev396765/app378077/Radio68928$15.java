/*
 * Listener for a stream-info lookup on one audio item: a loaded result is shown through the radio,
 * and on status codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio68928$15 implements StreamInfoTask.LoadListener {
	private final Radio68928 radio;

	private final AudioItem item;
	
	Radio68928$15(Radio68928 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackMetadata2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadFailed(String html, int statusCode) {
		// Only these result codes keep the returned response
		switch (statusCode) {
		case -3:
			// Fall through
		case -1:
			radio.lastBadHtml = html;
		}
	}
}
