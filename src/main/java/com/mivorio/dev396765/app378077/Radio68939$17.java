/*
 * Removes dialog 3, stops the info loading and resets the views, then fills radio's track fields
 * from the audio item alone. Artist, album, year and Shoutcast are set to empty strings. Finally
 * it shows dialog 2 and logs an analytics event naming the AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

/**
 * Shows the basic track info when the track's asset could not be read
 */
final class Radio68939$17 implements Runnable {
    final Radio68939 radio;
    final AudioItem audioItem;

    Radio68939$17(Radio68939 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio68939.stopTrackInfoLoading(radio);
        Radio68939.resetTrackInfoViews(radio);

        radio.trackTitle = audioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        Radio68939.updateTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
