/*
 * Forwards a loaded TrackInfo to Radio68983.showTrackInfo for the bound item.
 */
package com.mivorio.dev396765.app378077;

final class Radio68983TrackInfoListener implements TrackLoader.ResultListener {
	final Radio68983 radio;
	final AudioItem item;

	Radio68983TrackInfoListener(final Radio68983 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String errorHtml, final int e) {
		// Only codes -3 and -1 keep the error HTML in lastBadHtml, and any other code is ignored.
		switch (e) {
		case -3:
		case -1:
			radio.lastBadHtml = errorHtml;
			break;
		}
	}
}
