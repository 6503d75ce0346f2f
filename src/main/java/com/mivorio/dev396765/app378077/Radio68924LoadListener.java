/*
 * Receives a stream info task's outcome: on success it hands the metadata to the radio's track
 * info display, and on an HTTP or bad-HTML failure it keeps the returned HTML on the radio.
 */
package com.mivorio.dev396765.app378077;

final class Radio68924LoadListener implements StreamInfoTask.LoadListener {
	final Radio68924 radio;
	final AudioItem item;

	Radio68924LoadListener(Radio68924 aRadio, AudioItem aItem) {
		radio = aRadio;
		item = aItem;
	}

	@Override
	public final void onLoaded(TrackMetadata2 aInfo) {
		radio.showTrackInfo(item, aInfo);
	}

	@Override
	public final void onError(String aHtml, int aErrorCode) {
		switch (aErrorCode) {
		case StreamInfoTask.ERROR_HTTP:
		case StreamInfoTask.ERROR_BAD_HTML:
			radio.lastBadHtml = aHtml;
			break;
		case StreamInfoTask.ERROR_CONNECTION:
		default:
			break;
		}
	}
}
