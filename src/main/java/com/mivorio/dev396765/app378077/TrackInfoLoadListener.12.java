/*
 * Forwards a TrackLoader result to Radio68965: a loaded TrackInfo is shown for the item, while a
 * failure only records the returned HTML when the response code is -3 or -1.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements TrackLoader.ResultListener {
    final Radio68965 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio68965 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailed(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
