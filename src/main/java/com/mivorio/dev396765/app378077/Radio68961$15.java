/*
 * Result listener for one AudioItem's track-info lookup: a result goes to Radio68961.access$3100,
 * and only error codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio68961$15 implements TrackInfoLoader.ResultListener {
    final Radio68961 owner;
    final AudioItem item;

    Radio68961$15(Radio68961 radio, AudioItem audioItem) {
        super();
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio68961.access$3100(owner, item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        if((code == -3) || (code == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
