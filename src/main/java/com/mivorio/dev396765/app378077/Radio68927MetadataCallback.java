/*
 * Fills the owning screen's track info fields for one item when its metadata arrives, then opens
 * the track info dialog.
 */
package com.mivorio.dev396765.app378077;

final class Radio68927MetadataCallback implements MetadataCallback {
    Radio68927MetadataCallback(final Radio68927 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is dismissed and the pending loader dropped before any field changes.
        this.outer.removeDialog(3);
        
        this.outer.trackLoader = null;
        
        // Title comes from the item; artist, album and year from the metadata, if any
        this.outer.trackInfoTitle = item.title;
		if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
		} else {
            // Null metadata still opens the dialog, with empty strings rather than nulls in these
            // three fields.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
		}
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;

        // Scroll resets to the top for each newly shown track.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
    
    final Radio68927 outer;
    final AudioItem item;
}
