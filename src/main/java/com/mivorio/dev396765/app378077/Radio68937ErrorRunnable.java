/*
 * Reports a failed metadata lookup for one item on Radio68937. It closes dialog 3 and clears the
 * pending loader and item. It then sets the track-info fields to the item's title and description,
 * with empty strings for the rest, resets the scroll to 0, shows dialog 2 and logs an error event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68937ErrorRunnable implements Runnable {
    final Radio68937 radio;
    final AudioItem item;

    Radio68937ErrorRunnable(Radio68937 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackLoader = null;
        radio.trackInfoItem = null;

        /*
         *  Now show the track info, even though we didn't find any metadata.
         */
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
