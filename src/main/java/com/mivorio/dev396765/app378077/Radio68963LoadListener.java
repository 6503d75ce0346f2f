/*
 * Passes the outcome of a StreamInfoTask load for one AudioItem back to the outer Radio68963.
 * Loaded metadata goes to handleTrackInfo together with the item captured at construction. An
 * error only stores the returned html in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio68963LoadListener implements StreamInfoTask.LoadListener {
    final Radio68963 radio;
    final AudioItem item;

    Radio68963LoadListener(Radio68963 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        radio.handleTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_HTML keep the returned html; every other code is ignored.
        switch (errorCode) {
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_BAD_HTML: {
                radio.lastBadHtml = html;
                break;
            }
        }
    }
}
