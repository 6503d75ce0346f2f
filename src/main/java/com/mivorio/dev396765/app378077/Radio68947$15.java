/*
 * Forwards stream-info results to the Radio68947 it holds: loaded metadata is shown for the
 * captured item, and some errors keep the returned content on the activity.
 */
package com.mivorio.dev396765.app378077;

final class Radio68947$15 implements StreamInfoTask.LoadListener {
	
	Radio68947$15(Radio68947 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio68947 radio;
	private final AudioItem item;

	@Override
	public final void onLoaded(TrackMetadata2 metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only keep the returned content for these two error codes
		if ((errorCode == -3) ||
			(errorCode == -1))
		{
			// Any other error code leaves lastBadHtml holding its earlier value.
			radio.lastBadHtml = badHtml;
		}
	}
}
