package com.mivorio.dev396765.app378077;

final class Radio193868LoadListener
        implements StreamInfoTask.LoadListener
{
    final Radio193868 radio;
    final AudioItem item;

    Radio193868LoadListener(Radio193868 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep the message as lastBadHtml; any other error is ignored.
        if ((errorCode != -3) && (errorCode != -1))
            ;
        else
            radio.lastBadHtml = message;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }
}
