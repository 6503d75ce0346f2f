/*
 * Fills Radio68965's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then shows dialog 2 and logs an analytics event labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev396765.app378077;

final class FallbackTrackInfoRunnable implements Runnable {

    final Radio68965 radio;
    final AudioItem item;

    FallbackTrackInfoRunnable(final Radio68965 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and pending track-info work is stopped before the fields are
        // overwritten.
        radio.removeDialog(3);
        radio.abortTrackInfo();
        radio.cancelTrackInfo();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.normalizeTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
