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
        // Only ERROR_HTTP and ERROR_BAD_HTML store the returned HTML on the activity. Every other
        // code leaves the previous value in place.
        if (resultCode == StreamInfoTask.ERROR_HTTP || resultCode == StreamInfoTask.ERROR_BAD_HTML) {
            this.activity.lastBadTrackInfoHtml = trackInfoHtml;
        }
    }
}
