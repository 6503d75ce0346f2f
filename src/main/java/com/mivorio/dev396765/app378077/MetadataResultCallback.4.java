/*
 * Receives a metadata lookup for one AudioItem and shows it in the Radio68996 track-info dialog.
 * It closes dialog 3, takes title and description from the item, and takes artist, album and year
 * from the TrackMetadata. It then sets showingTrackInfo, opens dialog 2 and logs an analytics
 * event tagged MediaMetadata.
 */
package com.mivorio.dev396765.app378077;

final class MetadataResultCallback implements MetadataCallback
{
    private final AudioItem trackItem;
    final Radio68996 outer;

    MetadataResultCallback(Radio68996 radio, AudioItem audioitem)
    {
        outer = radio;
        trackItem = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        outer.removeDialog(3);
        Radio68996.access$5200(outer);
        outer.trackInfoTitle = trackItem.title;
        // A null result blanks artist, album and year, so values written for an earlier track
        // cannot stay on the dialog.
        if(trackMetadata != null)
        {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;
        Radio68996.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio68996.access$5400(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
