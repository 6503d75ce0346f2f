package com.mivorio.dev396765.app378077;

// Callback for external metadata retrieval (MediaMetadata case)
final class Radio69005$16
    implements MetadataCallback
{
    final Radio69005 outer;
    final AudioItem item2;
    
    Radio69005$16(Radio69005 radio69005, AudioItem audioitem)
    {
        outer = radio69005;
        item2 = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3); // Close the progress dialog
        outer.clearTrackInfo(); // Clear out the current 'track info' data
        
        outer.trackInfoTitle = item2.title;
        // A null result still shows the dialog, with the title and description filled in and the
        // other fields blank.
        if(trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path never fills the Shoutcast field.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item2.description;
        // The view is filled before the dialog is prepared and shown, so the dialog opens with
        // these values.
        outer.updateTrackInfoView(); // Update the display with the track info obtained
        outer.showingTrackInfo = true; // Mark that we are showingTrackInfo
        outer.prepareTrackInfoDialog();
        outer.showDialog(2); // Show the details dialog, now loaded with metadata
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
} // Radio69005$16
