/*
 * Listener for a stream info load for one AudioItem: on success it passes the item and metadata to
 * the Radio68943 instance.
 */
package com.mivorio.dev396765.app378077;

final class Radio68943$15 implements StreamInfoTask.LoadListener
{
    final Radio68943 radio;
    final AudioItem item;

    Radio68943$15(Radio68943 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, final int responseCode) {
        // Only response codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 metadata) {
        Radio68943.access$3100(radio, item, metadata);
    }
}
