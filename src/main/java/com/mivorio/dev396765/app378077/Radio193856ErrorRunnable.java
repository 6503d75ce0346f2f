package com.mivorio.dev396765.app378077;

/**
 * Shows the track-info dialog using only the item's title and description, and logs this as an
 * AssetFileDescriptor error.
 */
final class Radio193856ErrorRunnable implements Runnable {
    final Radio193856 this$0;
    final AudioItem val$item;

    Radio193856ErrorRunnable(Radio193856 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackLoader = null;
        // Unlike Radio193856MetadataCallback, the pending item is cleared before the fields are assigned.
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
