/*
 * Forwards a TrackLoader result for one item to the Radio68982: a loaded TrackInfo goes to
 * showTrackInfo, and an error may keep the returned html.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoListener implements TrackLoader.ResultListener
{
    final Radio68982 outer;
    final AudioItem item;

    TrackInfoListener(final Radio68982 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int errorCode)
    {
        // Only these error codes keep the returned html
        switch (errorCode)
        {
            // A later error with either code overwrites the stored html, while other codes leave
            // it unchanged.
            case -3:
            case -1:
                outer.lastBadTrackInfoHtml = html;
                break;
            default:
                break;
        }
    }
}
