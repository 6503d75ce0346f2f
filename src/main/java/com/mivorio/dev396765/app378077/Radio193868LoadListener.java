package com.mivorio.dev396765.app378077;

final class Radio193868LoadListener
        implements StreamInfoTask.LoadListener
{
    final Radio193868 this$0;
    final AudioItem val$item;

    Radio193868LoadListener(Radio193868 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 keep the message as lastBadHtml; any other error is ignored.
        if ((errorCode != -3) && (errorCode != -1))
            ;
        else
            this$0.lastBadHtml = message;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackInfo)
    {
        this$0.showTrackInfo(val$item, trackInfo);
    }
}
