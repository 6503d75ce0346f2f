/*
 * Receives a track-info lookup result for one audio item: a success goes to
 * Radio68941.showTrackInfo, while error codes -1 and -3 store the returned HTML on the radio.
 * Other codes are ignored.
 */
package com.mivorio.dev396765.app378077;

final class Radio68941$15 implements TrackInfoLookup.ResultListener {
    final Radio68941 radio;
    final AudioItem item;

    Radio68941$15(Radio68941 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)  {
        Radio68941.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;
        }
    }
}
