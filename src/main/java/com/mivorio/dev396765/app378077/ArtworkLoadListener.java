/*
 * Relays a stream-info load back to the Radio86907 it was built with. Loaded metadata is shown for
 * the stored item through showStreamTrackInfo, while an error only records its message string in
 * lastBad7Html.
 */
package com.mivorio.dev396765.app378077;

final class ArtworkLoadListener
        implements com.mivorio.dev396765.app378077.StreamInfoTask.LoadListener
{
    final com.mivorio.dev396765.app378077.Radio86907 radio;
    final com.mivorio.dev396765.app378077.AudioItem item;
    
    ArtworkLoadListener(
            com.mivorio.dev396765.app378077.Radio86907 r,
            com.mivorio.dev396765.app378077.AudioItem i)
    {
        radio = r;
        item = i;
    }
    
    @Override
    public final void onTrackInfoLoaded(
            TrackMetadata2 meta)
    {
        radio.showStreamTrackInfo(item, meta);
    }

    @Override
    public final void onError(
            String s,
            int i)
    {
        // Only codes -3 and -1 store the message, and any other code is ignored.
        switch (i)
        {
        case -3:
        case -1:
            radio.lastBad7Html = s;
            break;
        }
    }
}
