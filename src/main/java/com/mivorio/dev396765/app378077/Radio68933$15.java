package com.mivorio.dev396765.app378077;

/**
 * Receives the track info loaded for an audio item in the player
 */
class TrackInfoLoaderCallbacks implements TrackLoader.ResultListener {

	final Radio68933 activity;
	final AudioItem item;

	public TrackInfoLoaderCallbacks(Radio68933 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void onTrackInfoLoaded(TrackMetadata2 metaData) {
		activity.onTrackInfoLoaded2(item, metaData);
	}

	/**
	 * The html is kept only for result codes -3 and -1. Any other code is dropped.
	 */
	public void onTrackInfoError(String html, int resultCode) {
		// Remember the html only for these result codes
		switch (resultCode) {
		case -3:
		case -1:
			activity.lastBadTrackInfoHtml = html;
			break;

		default:
			// Do nothing
			break;
		}
	}
}
