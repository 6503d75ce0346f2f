/*
 * Passes StreamInfoTask results for one AudioItem to a Radio68975 activity: loaded metadata goes
 * to showTrackInfo, and on an HTTP or bad-HTML error code the html argument is stored in
 * lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev396765.app378077;

final class Radio68975LoadListener implements StreamInfoTask.LoadListener {
	final Radio68975 activity;
	final AudioItem item;

	Radio68975LoadListener(Radio68975 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_BAD_HTML) {
			activity.lastBadHtml = html;
		}
	}
}
