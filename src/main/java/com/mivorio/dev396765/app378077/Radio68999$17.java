/*
 * Does the same work as the metadata callback but leaves every metadata field empty; here
 * access$5400 runs before the fields are filled and before showingTrackInfo is set.
 */
package com.mivorio.dev396765.app378077;

// Shows the track info without metadata when reading the metadata failed.
final class Radio68999$17 implements Runnable {
    final Radio68999 radio;
    final AudioItem item;
    Radio68999$17(Radio68999 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio68999.access$5200(radio);
        Radio68999.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist =  "";
        radio.trackInfoAlbum =  "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio68999.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The label marks this event as the error path, distinct from the MediaMetadata label.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
