/*
 * Passes a track-info result to radio.processTrackInfoResult together with the item this listener
 * was created for. On error it keeps the HTML for only two status codes.
 */
package com.mivorio.dev396765.app378077;

final class TrackLoadListener implements TrackLoader.ResultListener {
    final Radio68951 radio;
    final AudioItem item;

    TrackLoadListener(Radio68951 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        radio.processTrackInfoResult(item, info);
    }

    @Override
    public void onError(String html, int status) {
        // Only -3 and -1 store the HTML in lastBadHtml; every other status is ignored.
        switch (status) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
