package com.mivorio.dev396765.app378077;

final class Radio86902LoadListener implements StreamInfoTask.LoadListener {
    final Radio86902 activity;
    final AudioItem item;

    Radio86902LoadListener(Radio86902 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String trackInfoHtml, int resultCode) {
        // Only result codes -3 and -1 store the returned HTML on the activity. Every other code
        // leaves the previous value in place.
        if (resultCode == -3 || resultCode == -1) {
            this.activity.lastBadTrackInfoHtml = trackInfoHtml;
        }
    }
}
