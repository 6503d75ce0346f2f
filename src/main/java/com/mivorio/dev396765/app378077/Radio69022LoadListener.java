/*
 * Handles the result of a stream-info load for one track: success hands the metadata and the track
 * to the owner's showTrackInfo, and an HTTP or bad-HTML error stores the string in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio69022LoadListener implements StreamInfoTask.LoadListener {
    final Radio69022 owner;
    final AudioItem track;

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        this.owner.showTrackInfo(this.track, metadata);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only ERROR_HTTP and ERROR_BAD_HTML keep the stream url in lastBadHtml; every other error
        // is ignored.
        switch (statusCode) {
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_BAD_HTML:
                this.owner.lastBadHtml = url;
                return;
            default:
                return;
        }
    }

    /**
     * Both fields are final and set only here, so each listener reports for the one track it was
     * built with.
     */
    Radio69022LoadListener(Radio69022 radio, AudioItem audioItem) {
        this.owner = radio;
        this.track = audioItem;
    }
}
