/*
 * Passes a StreamInfoTask's outcome to Radio68962. A successful load goes to showTrackInfo
 * together with the item captured at construction. Some failures store the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio68962LoadListener implements StreamInfoTask.LoadListener {
    Radio68962LoadListener(Radio68962 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    final Radio68962 radio;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackMetadata2 info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only ERROR_HTTP and ERROR_BAD_HTML keep the returned HTML; other errors are ignored.
        if(code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML)
            radio.lastBadHtml = html;
    }
}
