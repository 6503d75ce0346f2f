/*
 * Forwards fetched track info to the activity for display. On error, it only stores the returned
 * HTML for codes -1 and -3 and ignores every other code without any user feedback.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements TrackInfoFetcher.LoadListener {
    final Radio68986 outer;

    final AudioItem item;

    TrackInfoLoadListener(Radio68986 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -1:
                outer.lastBadHtml = html;
                break;
            case -3:
                outer.lastBadHtml = html;
                break;
        }
    }
}
