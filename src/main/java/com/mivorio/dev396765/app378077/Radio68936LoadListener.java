/*
 * Passes loaded metadata and the AudioItem to the radio's showTrackInfoDialog. On error,
 * lastBadHtml keeps the response text only for the HTTP and bad-HTML codes; every other code
 * leaves the previous value untouched.
 */
package com.mivorio.dev396765.app378077;

final class Radio68936LoadListener implements StreamInfoTask.LoadListener {
    final AudioItem item;
    final Radio68936 radio;

    Radio68936LoadListener(Radio68936 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        radio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String lastHtml, int errorCode) {
        // only these error codes keep the response text
        switch (errorCode) {
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_BAD_HTML:
                radio.lastBadHtml = lastHtml;
                break;
            default:
                break;
        }
    }
}
