/*
 * Passes the stream-info result for one item to the Radio68932: loaded metadata goes to
 * showTrackInfo, HTTP and bad-HTML errors keep the returned text in lastBadTrackInfoHtml, and
 * other error codes are ignored.
 */
package com.mivorio.dev396765.app378077;

final class Radio68932LoadListener implements StreamInfoTask.LoadListener {
	final Radio68932 radio;
	final AudioItem item;

	Radio68932LoadListener(Radio68932 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String result, int code) {
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
			radio.lastBadTrackInfoHtml = result;
		}
	}
}
