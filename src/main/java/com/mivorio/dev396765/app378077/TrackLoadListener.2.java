/*
 * Passes a track loader's result for one audio item to the radio, which shows the track info.
 */
package com.mivorio.dev396765.app378077;

final class TrackLoadListener implements TrackLoader.ResultListener {

    final Radio193866 radio;
    final AudioItem item;

    TrackLoadListener(Radio193866 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml, and any other error code is
        // ignored.
        switch(errorCode) {
            case -3 :
            case -1 :
                radio.lastBadHtml = message;
                break;
        }
    }
}
