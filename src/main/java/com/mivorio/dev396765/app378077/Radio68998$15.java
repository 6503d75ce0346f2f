/*
 * Receives StreamInfoTask results for one audio item: metadata is passed to the outer Radio68998's
 * showTrackInfo. Error codes -3 and -1 keep the unhandled HTML in lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev396765.app378077;

final class Radio68998$15 implements StreamInfoTask.LoadListener {

	final Radio68998 outer;
	final AudioItem item;
	Radio68998$15(Radio68998 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackMetadata2 artistMetadata) {
		outer.showTrackInfo(item, artistMetadata);
	}
	
	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			// Keep the HTML that could not be handled
			outer.lastBadHtml = html;
			break;
		}
		return;
	}

}
