/*
 * StreamInfoTask listener that passes the loaded metadata, together with its item, to
 * radio.showTrackInfo; on HTTP or bad-HTML errors it keeps the error body in radio.lastBadHtml and
 * ignores other codes.
 */
package com.mivorio.dev396765.app378077;

final class Radio68921LoadListener implements StreamInfoTask.LoadListener {
	final Radio68921 radio;
	final AudioItem item;

	Radio68921LoadListener(final Radio68921 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String errorBody, final int responseCode) {
		if (responseCode == StreamInfoTask.ERROR_HTTP || responseCode == StreamInfoTask.ERROR_BAD_HTML) {
			radio.lastBadHtml = errorBody;
		}
	}
}
