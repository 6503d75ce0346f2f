/*
 * Shows received track metadata in the Radio86907 track info dialog, replacing the loading dialog,
 * releasing old artwork and loading new artwork. The title and description always come from the
 * item, not from the metadata.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadedCallback
        implements com.mivorio.dev396765.app378077.MetadataCallback
{
    final com.mivorio.dev396765.app378077.Radio86907 radio;
    final com.mivorio.dev396765.app378077.AudioItem item;
    
    TrackInfoLoadedCallback(
            com.mivorio.dev396765.app378077.Radio86907 r,
            com.mivorio.dev396765.app378077.AudioItem i)
    {
    	radio = r;
        item = i;
    }
    
    @Override
    public final void onMetadata(
            com.mivorio.dev396765.app378077.TrackMetadata trackInfo)
    {
		// Dialog 3 is the loading dialog
		radio.removeDialog(3);

		radio.releaseTrackInfoArtwork();
		
		radio.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year all set to the empty
		// string through the chained assignment below.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = 
			radio.trackInfoAlbum = 
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.loadTrackInfoArtwork();
		radio.showingTrackInfo = true;
		// The dialog is refreshed only after every field is assigned, so it shows this track's
		// values.
		radio.updateTrackInfoDialog();
		// Dialog 2 is the track info dialog
		radio.showDialog(2);
		
        com.mivorio.dev396765.app378077.Analytics.trackEvent(
                "Radio", "Show Track Info", "MediaMetadata");
    }
}
