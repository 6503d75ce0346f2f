/*
 * Receives a StreamInfoTask result for one AudioItem: loaded metadata is passed with that item to
 * Radio193864.access$3100, and for result codes -3 and -1 the response body is kept in
 * radio.lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

/** Anonymous class of Radio193864 */
final class Radio193864$15 implements StreamInfoTask.LoadListener {
	final Radio193864 radio;
	final AudioItem item;

	Radio193864$15(Radio193864 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 metadata) {
		Radio193864.access$3100(radio, item, metadata);
	}

	@Override
	public final void onError(String bodyString, int resultCode) {
		// Any other result code has no effect.
		if (resultCode == -3 || resultCode == -1) {
			radio.lastBadHtml = bodyString;
		}
	}
}
