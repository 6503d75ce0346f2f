package com.mivorio.dev396765.app378077;

final class Radio86909MetadataCallback implements MetadataCallback {
    final Radio86909 this$0;
    final AudioItem  val$item;
    
    Radio86909MetadataCallback(final Radio86909 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Title and description always come from the item. Missing metadata leaves artist, album and
     * year as empty strings rather than null.
     */
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Closes dialog 3 before the fields are filled and dialog 2 is opened.
        this.this$0.removeDialog(3);
        this.this$0.trackLoader = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
