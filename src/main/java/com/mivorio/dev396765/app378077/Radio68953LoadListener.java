/*
 * Receives the stream info task's result for one item on Radio68953: success goes to showTrackInfo
 * with that item, and failures are only recorded.
 */
package com.mivorio.dev396765.app378077;

final class Radio68953LoadListener implements StreamInfoTask.LoadListener {
    final Radio68953 activity;
    final AudioItem audioItem;

    Radio68953LoadListener(Radio68953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        activity.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String data, int errorCode) {
        // HTTP and bad-HTML errors store the returned data in lastBadHtml; other codes are
        // dropped.
        switch (errorCode) {
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_BAD_HTML:
                this.activity.lastBadHtml = data;
                return;
            default:
                return;
        }
    }
}
