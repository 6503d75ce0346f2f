package com.mivorio.dev396765.app378077;

/**
 * Shows the track-info dialog using only the item's title and description, and logs this as an
 * AssetFileDescriptor error.
 */
final class TrackInfoFallback implements Runnable {
    final Radio193856 this$0;
    final AudioItem val$item;

    TrackInfoFallback(Radio193856 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio193856.clearLoadingState(this.this$0);
        // Unlike TrackInfoMetadataCallback, the views are reset before the fields are assigned.
        Radio193856.resetTrackInfoViews(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio193856.prepareTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
