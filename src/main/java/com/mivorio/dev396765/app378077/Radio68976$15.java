/*
 * Receives the result of a track-info fetch for one AudioItem on behalf of a Radio68976 instance,
 * passing found info to Radio68976.showTrackInfo and keeping the message of some errors in
 * lastTrackInfoError.
 */
package com.mivorio.dev396765.app378077;

final class Radio68976$15 implements TrackInfoFetcher.Listener {
	Radio68976$15(Radio68976 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.val$audioItem = audioItem;
	}

	final Radio68976 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Radio68976.showTrackInfo(this.this$0, this.val$audioItem, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message; any other code is ignored.
		switch(code) {
		case -3:
		case -1:
			this.this$0.lastTrackInfoError = message;
		default:
		}
	}
}
