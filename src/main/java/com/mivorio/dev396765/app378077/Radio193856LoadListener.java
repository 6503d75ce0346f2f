package com.mivorio.dev396765.app378077;

/**
 * Forwards metadata results for one AudioItem to Radio193856.
 */
final class Radio193856LoadListener implements StreamInfoTask.LoadListener {
    final Radio193856 this$0;
    final AudioItem val$item;

    Radio193856LoadListener(Radio193856 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackMetadata2) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata2);
    }

    @Override
    public final void onError(String html, int i) {
        // Only error codes -3 and -1 keep the returned html; other codes are ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
