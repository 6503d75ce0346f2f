/*
 * Fills the track info fields from the audio item's title and description alone, leaving artist,
 * album, year and shoutcast blank, then removes dialog 3, shows dialog 2 and logs an analytics
 * event naming the AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoAssetErrorRunnable implements Runnable {
    final Radio68934 radio;
    final AudioItem item;

    TrackInfoAssetErrorRunnable(Radio68934 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        // Only the title and description come from the item, since no metadata source is involved
        // on this path.
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
