/*
 * Fills the track-info fields of Radio119652 from a MetadataCallback result for one AudioItem,
 * then replaces dialog 3 with dialog 2. The title and description always come from the item, while
 * artist, album and year come from the metadata, or are blanked when it is null.
 */
package com.mivorio.dev396765.app378077;

final class Radio119652$16 implements MetadataCallback {
    final /* synthetic */ Radio119652 outer;
    final /* synthetic */ AudioItem item;
    
    Radio119652$16(final Radio119652 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        outer.removeDialog(3);
        Radio119652.clearTrackInfo(outer);
        outer.trackInfoTitle = this.item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // On this path the shoutcast field is always empty.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // The views are refreshed after every field is assigned and before the dialog is prepared
        // and shown.
        Radio119652.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Radio119652.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
