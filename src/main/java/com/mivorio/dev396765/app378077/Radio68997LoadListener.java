package com.mivorio.dev396765.app378077;

/**
 * Receives the outcome of a track info load for one item.
 */
final class Radio68997LoadListener implements StreamInfoTask.LoadListener {
    final Radio68997 radio;
    final AudioItem item;

    Radio68997LoadListener(Radio68997 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons ERROR_HTTP and ERROR_BAD_HTML keep the returned html. Any other error code is dropped.
        if (reason == StreamInfoTask.ERROR_HTTP || reason == StreamInfoTask.ERROR_BAD_HTML) {
            radio.lastBadHtml = html;
        }
    }
}
