/*
 * Runnable run when track metadata cannot be read for an item: it closes dialog 3, clears the
 * radio's loader and pending item, fills the track-info fields from the item alone, and opens
 * dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio86909ErrorRunnable implements Runnable {
    final Radio86909 radio;
    final AudioItem  item;
    
    Radio86909ErrorRunnable(final Radio86909 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Used when metadata can't be read: dialog 2 shows only the item's title and description, with
     * every other field empty.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dropping the loader reference before showing the dialog leaves no pending load on the
        // radio.
        this.radio.trackLoader = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Starts the info view scrolled to the top, not at an earlier track's offset.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
