package com.mivorio.dev396765.app378077;

/**
 * Shows track info from the item alone, with every metadata field empty. Unlike the metadata
 * callback, the dialog is prepared before the fields are set.
 */
final class Radio68927$17 implements Runnable {
    Radio68927$17(final Radio68927 bigOne, final AudioItem item) {
        this.outer = bigOne;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio68927.resetTrackInfo(this.outer);
        Radio68927.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        Radio68927.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    
    final Radio68927 outer;
    final AudioItem item;
}
