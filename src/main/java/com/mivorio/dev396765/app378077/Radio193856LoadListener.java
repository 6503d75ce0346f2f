/*
 * Passes a StreamInfoTask result for one audio item back to radio. A successful load shows the
 * track info with the loaded metadata, and an error may record the failing url in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio193856LoadListener implements StreamInfoTask.LoadListener {
    final Radio193856 radio;
    final AudioItem item;

    Radio193856LoadListener(Radio193856 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_HTML keep the url; other codes are ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
            this.radio.lastBadHtml = url;
        }
    }
}
