/*
 * Handles a failed track-info lookup on the Radio86907. It closes the loading dialog, frees the
 * previous artwork and fills the track-info fields from the item alone. It then opens the track
 * info dialog and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorRunnable
        implements Runnable
{
    final com.mivorio.dev396765.app378077.Radio86907 radio;
    final com.mivorio.dev396765.app378077.AudioItem item;
    
    TrackInfoErrorRunnable(
            com.mivorio.dev396765.app378077.Radio86907 r,
            com.mivorio.dev396765.app378077.AudioItem i)
    {
    	radio = r;
        item = i;
    }
    
    @Override
    public final void run()
    {
		// Dialog 3 is the loading dialog
		radio.removeDialog(3);

		radio.releaseTrackInfoArtwork();
		
		radio.updateTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// No metadata is available here, so the artist, album, year and shoutcast fields are
		// cleared to empty strings rather than left over from an earlier track.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.loadTrackInfoArtwork();
		radio.showingTrackInfo = true;
		// Dialog 2 is the track info dialog
		radio.showDialog(2);
		
        com.mivorio.dev396765.app378077.Analytics.trackEvent(
                "Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
