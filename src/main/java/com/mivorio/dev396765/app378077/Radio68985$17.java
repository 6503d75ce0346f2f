/*
 * Shows track info for one AudioItem with only its title and description filled in, blanking
 * artist, album, year and shoutcast.
 */
package com.mivorio.dev396765.app378077;

final class Radio68985$17 implements Runnable {
    final Radio68985 outer;
    final AudioItem item;

    Radio68985$17(final Radio68985 radio, final AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here prepareTrackInfo runs before the fields are set, whereas Radio68985$16 calls it
        // after populateTrackInfo.
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The event label marks this as the error path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
