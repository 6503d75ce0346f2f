/*
 * Receives the result of a stream info fetch: a successful load passes the metadata and the item
 * given at construction to the activity's showTrackInfo, and either of two error codes stores the
 * response body on the activity.
 */
package com.mivorio.dev396765.app378077;

final class Radio68925LoadListener implements StreamInfoTask.LoadListener {
	private final Radio68925 activity;
	private final AudioItem audioItem;

	Radio68925LoadListener(Radio68925 activity, AudioItem audioItem) {
		super();

		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata2 trackInfo) {
		activity.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String responseBody, int statusCode) {
		// Only codes -3 and -1 keep the response body. Other codes are ignored.
		switch (statusCode) {
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_BAD_HTML:
				activity.lastBadHtml = responseBody;
				break;
		}
	}
}
