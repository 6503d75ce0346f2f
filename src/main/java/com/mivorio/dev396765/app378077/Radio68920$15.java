/*
 * Receives the result of a track-info lookup for one audio item: a result is handed to the owner
 * for display, errors with codes -3 or -1 store the returned HTML on the owner, and other errors
 * are ignored.
 */
package com.mivorio.dev396765.app378077;

final class Radio68920$15 implements TrackInfoFetcher.ResultListener {
    final Radio68920 owner;
    final AudioItem item;

    Radio68920$15(Radio68920 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int httpStatusCode) {
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            owner.lastBadHtml = html;
            return;
        }
    }

    @Override
    public final void onResult(TrackInfo info) {
        owner.showTrackInfo(item, info);
    }
}
