/*
 * Forwards a loaded metadata result to Radio68987.showTrackInfo; for error statuses -3 and -1
 * only, it keeps the message in lastBadHtml, and other errors are ignored.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoResultListener implements TrackMetadataLoader.LoadListener {
	final Radio68987 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio68987 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int status) {
		if (status == -3 || status == -1) {
			radio.lastBadHtml = message;
		}
	}
}
