/*
 * Forwards one AudioItem's TrackLoader outcome to Radio68985, showing its track info on success.
 */
package com.mivorio.dev396765.app378077;

final class Radio68985$15 implements TrackLoader.ResultListener {
    final Radio68985 outer;
    final AudioItem item;

    Radio68985$15(final Radio68985 radio, final AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onResult(final TrackInfo logged) {
        outer.showTrackInfo(item, logged);
    }

    @Override
    public final void onError(final String html, final int badHtmlReason) {
        // Only reasons -3 and -1 keep the returned HTML in lastBadHtml. Any other reason leaves
        // that field unchanged.
        switch (badHtmlReason) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                return;

            default:
                return;
        }
    }
}
