/*
 * Handles a TrackLoader result for one AudioItem: track info goes to Radio68999.access$3100, error
 * codes -3 and -1 store the error string in radio.lastBadHtml, and other errors are dropped.
 */
package com.mivorio.dev396765.app378077;

final class Radio68999$15 implements TrackLoader.ResultListener {
    final Radio68999 radio;
    final AudioItem item;
    Radio68999$15(Radio68999 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio68999.access$3100(radio, item, trackInfo);
    }
    @Override
    public final void onError(String s, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = s;
        }
    }
}
