/*
 * Runnable that clears the radio's pending lookup and item, fills the track-info fields from the
 * item's title and description only, with the other fields blank and the scroll reset, swaps
 * dialogs and logs an analytics event labelled as an asset file descriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68997ErrorRunnable implements Runnable {
    final Radio68997 radio;
    final AudioItem item;

    Radio68997ErrorRunnable(Radio68997 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
