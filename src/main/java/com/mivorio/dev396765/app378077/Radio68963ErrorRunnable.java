/*
 * Builds the track-info state of the outer Radio68963 from the AudioItem alone, with artist,
 * album, year and shoutcast left blank. It then closes dialog 3, opens dialog 2 and logs an
 * analytics event tagged "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app378077;

final class Radio68963ErrorRunnable implements Runnable {

    final Radio68963 radio;
    final AudioItem item;

    Radio68963ErrorRunnable(Radio68963 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        // Both the loader and the item are cleared before the fields are refilled, so no earlier
        // request's values survive.
        radio.trackLoader = null;
        radio.trackInfoItem = null;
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
