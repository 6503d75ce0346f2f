package com.mivorio.dev396765.app378077;

final class Radio68963_17 implements java.lang.Runnable {

    final Radio68963 radio;
    final AudioItem item;

    Radio68963_17(Radio68963 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    /**
     * Shows track info with only the item's own title and description, with every metadata field
     * blank.
     */
    @Override
    public final void run() {

        radio.removeDialog(3);
        radio.cleanupTrackInfo();
        radio.resetTrackInfoThumbnail();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The event label tells this error path apart from the MediaMetadata one.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
