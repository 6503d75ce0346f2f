/*
 * Handles the result of a track-info lookup for one AudioItem: a result goes to the Radio68929
 * activity for display, while an error keeps its HTML text only for codes -3 and -1.
 */
package com.mivorio.dev396765.app378077;

final class Radio68929$15 implements TrackLoader.ResultListener {

	final Radio68929 radio;
	final AudioItem item;

	Radio68929$15(Radio68929 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
    }

	@Override
	public final void onPlaylistResult(TrackMetadata2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onPlaylistError(String html, int code) {
		// Keep the text only for error codes -3 and -1.
		if ((code != -3) &&
            (code != -1)) {
			return;
        }
        radio.lastBadHtml = html;
	}
}
