/*
 * Receives the outcome of a stream info lookup for one audio item. On success it passes radio, the
 * item and the metadata to Radio68939.showStreamInfo; on error it keeps the returned HTML on
 * radio, but only for codes -3 and -1.
 */
package com.mivorio.dev396765.app378077;

/**
 * An anonymous class to handle track metadata
 */
final class Radio68939$15 implements StreamInfoTask.LoadListener {
    final Radio68939 radio;
    final AudioItem audioItem;

    Radio68939$15(Radio68939 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 track2) {
        Radio68939.showStreamInfo(radio, audioItem, track2);
    }

    @Override
    public final void onLoadError(String html, int execptionType) {
        if ((execptionType == -3) ||
                (execptionType == -1)) {
            radio.lastBadHtml = html;
        }
    }
}
