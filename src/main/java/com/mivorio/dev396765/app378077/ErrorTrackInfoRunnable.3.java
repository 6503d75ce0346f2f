/*
 * Rebuilds and shows the Radio68982 track-info dialog for an item using only its title and
 * description. It first dismisses dialog 3, then shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class ErrorTrackInfoRunnable implements Runnable
{
    final Radio68982 outer;
    final AudioItem item;

    ErrorTrackInfoRunnable(final Radio68982 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.destroyTrackInfoDialog();

        outer.refreshViews();

        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track do not
        // carry over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.createTrackInfoDialog();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
