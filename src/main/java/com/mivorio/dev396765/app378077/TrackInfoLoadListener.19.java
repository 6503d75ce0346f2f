/*
 * Passes loaded metadata to the activity for display; on error it keeps the raw response only for
 * statuses -3 and -1 and ignores every other status.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements TrackLoader.LoadListener {
	final Radio86840 activity;
	final AudioItem item;

	TrackInfoLoadListener(Radio86840 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String json,
			int status) {
		switch (status) {
		case -3:
		case -1:
			activity.lastBadHtml = json;
			break;
		}
	}
}
