/*
 * Runnable that swaps dialog 3 for dialog 2 for the given item when run. It first clears the
 * loader and pending-item references, fills the track-info fields from the item's own title and
 * description, and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68962ErrorRunnable implements Runnable {
    Radio68962ErrorRunnable(Radio68962 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    final Radio68962 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Every field except title and description is blanked, so values from an earlier track
        // never show.
        radio.removeDialog(3);
        radio.trackLoader = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset is reset along with the text fields, so an offset from an earlier
        // dialog is not carried over.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
