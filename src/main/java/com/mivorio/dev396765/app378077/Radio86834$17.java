/*
 * Fallback that shows the track-info dialog with only the item's title and description, sets
 * artist, album, year and shoutcast to empty strings, and logs the event as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev396765.app378077;

final class Radio86834$17 implements Runnable
{
    private final Radio86834 outer;
    private final AudioItem item;

    Radio86834$17(final Radio86834 r, final AudioItem audioItem)
    {
        this.outer = r;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Radio86834.access$5200(this.outer);
        Radio86834.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio86834.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
