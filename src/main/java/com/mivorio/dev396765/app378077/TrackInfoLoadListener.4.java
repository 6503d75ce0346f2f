/*
 * Passes loaded stream info to getTrackMeta together with the audio item. On error codes -3 or -1
 * it keeps the returned HTML in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
    final Radio68922 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio68922 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackMetadata2) {
        radio.getTrackMeta(item, trackMetadata2);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3
                || errorCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
