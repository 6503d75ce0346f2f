/*
 * Hands a track metadata load result back to the Radio69005 instance that created it, along with
 * the AudioItem it remembered.
 */
package com.mivorio.dev396765.app378077;

// Listener that shows the track info once it has been loaded
final class Radio69005$15
    implements TrackMetadataLoader.LoadListener
{
    final Radio69005 outer;
    final AudioItem item; 

    Radio69005$15(Radio69005 radio69005, AudioItem audioitem)
    {
        outer = radio69005;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackmetadata2)
    {
        outer.showTrackInfo(item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the returned string in lastBadHtml; any other code is
        // ignored.
        if(i != -3 && i != -1)
            return;
        outer.lastBadHtml = s;
    }
} // Radio69005$15
