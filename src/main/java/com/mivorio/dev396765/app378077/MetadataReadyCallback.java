/*
 * Receives a TrackMetadata result for an item and shows it in the Radio68982 track-info dialog. It
 * dismisses dialog 3, replaces the track-info fields, rebuilds the dialog, refreshes views and
 * shows dialog 2, then logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class MetadataReadyCallback implements MetadataCallback
{
    final Radio68982 outer;
    final AudioItem item;

    MetadataReadyCallback(final Radio68982 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.destroyTrackInfoDialog();

        outer.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.createTrackInfoDialog();

        outer.showingTrackInfo = true;

        outer.refreshViews();

        outer.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
