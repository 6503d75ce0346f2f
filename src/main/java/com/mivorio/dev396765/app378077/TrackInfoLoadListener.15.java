package com.mivorio.dev396765.app378077;

import com.mivorio.dev396765.app378077.TrackLoader.LoadListener;

/**
 * Receives the outcome of a track info load for one item.
 */
final class TrackInfoLoadListener implements LoadListener {
    final Radio68997 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio68997 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        Radio68997.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the returned html. Any other error code is dropped.
        if (reason == -3 || reason == -1) {
            radio.lastBadHtml = html;
        }
    }
}
