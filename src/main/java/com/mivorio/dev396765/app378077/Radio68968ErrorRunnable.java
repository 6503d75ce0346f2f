/*
 * Builds the track-info state of the outer Radio68968 from the AudioItem alone, with artist,
 * album, year and shoutcast left blank. It then closes dialog 3, opens dialog 2 and logs an
 * analytics event tagged "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app378077;

final class Radio68968ErrorRunnable implements Runnable {

    Radio68968ErrorRunnable(Radio68968 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The pending task and the item are cleared before the fields are refilled, so no earlier
        // request's values survive.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio68968 outer;
    final AudioItem item;
}
