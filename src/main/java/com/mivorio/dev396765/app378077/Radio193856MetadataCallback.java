package com.mivorio.dev396765.app378077;

/**
 * Fills Radio193856's track-info fields for one item, then shows dialog 2.
 */
final class Radio193856MetadataCallback implements MetadataCallback {
    final Radio193856 this$0;
    final AudioItem val$item;

    Radio193856MetadataCallback(Radio193856 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // removeDialog also drops the saved state of dialog 3, so it is created fresh next time.
        this.this$0.removeDialog(3);
        this.this$0.trackLoader = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Missing metadata still shows the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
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
