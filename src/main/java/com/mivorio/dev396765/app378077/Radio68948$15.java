/*
 * Listener bound to one Radio68948 and one AudioItem. A successful stream info load shows the
 * item's track info, and error codes -3 and -1 store the error message in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio68948$15 implements StreamInfoTask.LoadListener {
    final Radio68948 radio;
    final AudioItem item;

    Radio68948$15(Radio68948 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackMetadata2) {
        radio.showTrackInfo(item, trackMetadata2);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Both cases fall through to the same assignment, and any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = errorMsg;
        }
    }
}
