/*
 * Relays the outcome of a StreamInfoTask for one AudioItem to its Radio68968 screen: loaded
 * metadata goes to showTrackInfo together with the item it was created for, and onError opens
 * nothing itself.
 */
package com.mivorio.dev396765.app378077;

final class Radio68968LoadListener implements StreamInfoTask.LoadListener {

    Radio68968LoadListener(Radio68968 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorcode) {
        // Only ERROR_HTTP and ERROR_BAD_HTML keep the HTML in lastBadHtml; other errors are ignored.
        if (errorcode == StreamInfoTask.ERROR_HTTP || errorcode == StreamInfoTask.ERROR_BAD_HTML) {
            outer.lastBadHtml = html;
        }
    }

    final Radio68968 outer;
    final AudioItem item;
}
