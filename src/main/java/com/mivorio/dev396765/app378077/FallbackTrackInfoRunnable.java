package com.mivorio.dev396765.app378077;

/**
 * Shows track info from the item alone, with artist, album and year blank. Here the dialog is
 * prepared before the fields are set.
 */
final class FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio68936 radio;

    FallbackTrackInfoRunnable(Radio68936 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio68936.stopRefreshAnimation(radio);
        Radio68936.prepareTrackInfoDialog(radio);

        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio68936.updateTrackInfoView(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        // Uses a separate label so this path can be told apart from the metadata path.
        Analytics.logEvent("Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
