package com.mivorio.dev396765.app378077;

/**
 * Shows track info from the item alone, with every metadata field empty. Unlike the metadata
 * callback, the pending item is cleared before the fields are set.
 */
final class Radio68927ErrorRunnable implements Runnable {
    Radio68927ErrorRunnable(final Radio68927 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackLoader = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    
    final Radio68927 outer;
    final AudioItem item;
}
