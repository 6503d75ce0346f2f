/*
 * Passes fetched track info for the captured item to the activity's showTrackInfo; on error codes
 * -1 or -3 it stores the returned html in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev396765.app378077;

final class Radio68954$15 implements TrackInfoFetcher.ResultListener {

    final Radio68954 activity;

    final AudioItem item;

    Radio68954$15(Radio68954 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onError(String html, int code) {
        if (code != -1 && code != -3 ) {} else {
            this.activity.lastBadHtml = html;
        }
        return;
    }

    @Override
    public final void onSuccess(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
        return;
    }
}
