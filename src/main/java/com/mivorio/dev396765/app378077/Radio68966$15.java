/*
 * Passes the stream info loaded for one audio item to the radio object; on error it records the
 * returned HTML only when the end position is -3 or -1, and ignores every other code.
 */
package com.mivorio.dev396765.app378077;

final class Radio68966$15 implements StreamInfoTask.LoadListener {
    final Radio68966 radio;
    final AudioItem    item;

    Radio68966$15(final Radio68966 radio, final AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final TrackMetadata2 result) {
        radio.onStreamInfoLoaded(item, result);
    }

    @Override
    public final void onError(final String html, final int endPos) {
        if (endPos != -3 && endPos != -1) {
            return;
        }
        radio.lastBadHtml = html;
    }
}
