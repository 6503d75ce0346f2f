/*
 * Listener for a track lookup on one audio item. A result is passed with that item to the
 * activity's access$3100. For selected error codes the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoResultListener implements TrackLoader.ResultListener {
    final Radio86831 this$0;
    final AudioItem val$item;

    TrackInfoResultListener(Radio86831 radio86831, AudioItem audioitem)
    {
        this$0 = radio86831;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        Radio86831.access$3100(this$0, val$item, trackinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the HTML. Every other code is ignored, and lastBadHtml keeps
        // its earlier value.
        if (code == -3 || code == -1)
            this$0.lastBadHtml = html;
    }
}
