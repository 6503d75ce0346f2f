package com.mivorio.dev396765.app378077;

final class Radio86909ErrorRunnable implements Runnable {
    final Radio86909 this$0;
    final AudioItem  val$item;
    
    Radio86909ErrorRunnable(final Radio86909 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Used when metadata can't be read: dialog 2 shows only the item's title and description, with
     * every other field empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackLoader = null;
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
