package com.mivorio.dev396765.app378077;

final class Radio68975LoadListener implements StreamInfoTask.LoadListener {
	final Radio68975 this$0;
	final AudioItem val$item;

	Radio68975LoadListener(Radio68975 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 trackMetadata) {
		this$0.showTrackInfo(val$item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// The HTML is kept only for these two codes, and every other error code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
