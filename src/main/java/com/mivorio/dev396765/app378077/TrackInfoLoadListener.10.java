/*
 * Forwards stream metadata loaded for an item to the radio activity's showMetadata.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements
		StreamInfoTask.LoadListener {
	final Radio68959 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio68959 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 metadata) {
		radio.showMetadata(item, metadata);
	}

	@Override
	public final void onError(String response, int code) {
		// Only error codes -3 and -1 keep the raw response in lastBadTrackInfoHtml; all other
		// codes are ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadTrackInfoHtml = response;
			break;
		default:
			break;
		}
	}
}
