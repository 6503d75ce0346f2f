package com.mivorio.dev396765.app378077;

/**
 * Fallback when the item's file cannot be read. It shows the dialog with only the item's own title
 * and description.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio68997 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio68997 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio68997.access$5200(radio);
        Radio68997.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio68997.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The analytics label distinguishes this fallback from the metadata path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
