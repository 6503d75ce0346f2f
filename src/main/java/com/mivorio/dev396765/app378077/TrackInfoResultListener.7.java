/*
 * Forwards a TrackLoader result for one AudioItem to Radio68996: a loaded TrackInfo goes on with
 * its track, and on error codes -3 or -1 the reason text is kept in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoResultListener implements TrackLoader.ResultListener
{
    private final AudioItem track;
    final Radio68996 outer;

    TrackInfoResultListener(Radio68996 radio, AudioItem audioitem)
    {
        outer = radio;
        track = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        Radio68996.access$3100(outer, track, trackInfo);
    }

    @Override
    public final void onError(String reason, int trackInfoCode)
    {
        if(trackInfoCode == -3 || trackInfoCode == -1)
            outer.lastBadHtml = reason;
    }
}
