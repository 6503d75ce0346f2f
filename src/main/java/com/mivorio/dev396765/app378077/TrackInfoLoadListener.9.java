/*
 * Forwards loaded metadata with the item to showTrackInfo; on error codes -3 and -1 only it keeps
 * the detail text in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
	final Radio68956 outer;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio68956 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata2 track) {
		outer.showTrackInfo(item, track);
	}
	
	@Override
	public final void onError(String detail, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadHtml = detail;
			break;
		default:
			break;
		}
	}
}
