/*
 * Callback that fills the outer activity's track-info fields from the item and, when present, the
 * received metadata. It then shows dialog 2 in place of dialog 3 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86834$16 implements MetadataCallback
{
    private final Radio86834 outer;
    private final AudioItem item;

    Radio86834$16(final Radio86834 r, final AudioItem i)
    {
        this.outer = r;
        this.item = i;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata)
    {
        this.outer.removeDialog(3);
        Radio86834.access$5200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (trackMetadata != null)
        {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // The shoutcast field is always cleared on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio86834.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        Radio86834.access$5400(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
