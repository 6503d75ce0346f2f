/*
 * Passes a track-info result for one audio item to the outer Radio69010 for display; on an error
 * whose parse method is -1 or -3 it stores the message in lastBadHtml, and any other code is
 * ignored.
 */
package com.mivorio.dev396765.app378077;

final class Radio69010$15 implements TrackLoader.ResultListener {
    final Radio69010 outer;
    final AudioItem item;

    Radio69010$15(Radio69010 radio, AudioItem audioItem) { outer = radio; item = audioItem; }

    @Override public final void onResult(TrackInfo info) { outer.showTrackInfo(item, info); }
    @Override public final void onError(String errorMessage, int parseMethod) {
        switch (parseMethod) {
            case -1:
            case -3:
                outer.lastBadHtml = errorMessage;
                break;
        }
    }
}
