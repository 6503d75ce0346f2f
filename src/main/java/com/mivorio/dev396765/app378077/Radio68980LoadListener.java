/*
 * Passes a StreamInfoTask result for one audio item to the owner: success forwards the item and
 * metadata to showTrackInfo, and errors only record the returned text.
 */
package com.mivorio.dev396765.app378077;

final class Radio68980LoadListener implements StreamInfoTask.LoadListener {
    final Radio68980 owner;
    final AudioItem item;

    Radio68980LoadListener(Radio68980 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int statusCode) {
        // only these status codes keep the returned text
        if (statusCode == StreamInfoTask.ERROR_HTTP || statusCode == StreamInfoTask.ERROR_BAD_HTML) {
            // Other status codes leave any earlier lastBadHtml value in place.
            this.owner.lastBadHtml = badHtml;
        }
    }
}
