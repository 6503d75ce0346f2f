/*
 * Passes the result of a track info fetch for one AudioItem on to the Radio193862 screen; on
 * error, codes -1 and -3 keep the message in lastBadHtml, and every other code is dropped.
 */
package com.mivorio.dev396765.app378077;

final class Radio193862$15
    implements TrackInfoFetcher.Listener
{

    @Override
    public final void onTrackInfoReady(TrackMetadata2 result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onTrackInfoError(String message, int errorCode)
    {
        switch (errorCode)
        {
        case -4: 
        case -2: 
        default:
            return;

        case -1: 
        case -3: 
            radio.lastBadHtml = message;
            return;
        }
    }

    Radio193862$15(Radio193862 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio193862 radio;
    final AudioItem item;
}
