/*
 * Fills the radio's track-info fields from the AudioItem's title and description alone, blanking
 * artist, album, year and shoutcast. It clears infoTask and pendingItem, replaces dialog 3 with
 * dialog 2 and logs an analytics event labelled as an error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68936ErrorRunnable implements Runnable {
    final AudioItem item;
    final Radio68936 radio;

    Radio68936ErrorRunnable(Radio68936 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;

        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
