/*
 * Passes loaded stream metadata to radio.updateTrackInfo for its item; for error codes -3 and -1
 * it stores the returned HTML in radio.lastBadHtml and ignores any other code.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
	final Radio68994 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio68994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onInfoLoaded(final TrackMetadata2 metadata) {
		radio.updateTrackInfo(item, metadata);
	}

	@Override
	public final void onInfoError(final String html, final int error) {
		switch (error) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
