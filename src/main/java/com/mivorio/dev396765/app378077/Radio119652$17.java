/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty. It also logs an analytics event for the
 * AssetFileDescriptor error case.
 */
package com.mivorio.dev396765.app378077;

final class Radio119652$17 implements Runnable {
    final /* synthetic */ Radio119652 outer;
    final /* synthetic */ AudioItem item;
    
    Radio119652$17(final Radio119652 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio119652.clearTrackInfo(outer);
        // Here the dialog is prepared before the fields are set, whereas the MetadataCallback path
        // prepares it after refreshing the views.
        Radio119652.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Radio119652.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
