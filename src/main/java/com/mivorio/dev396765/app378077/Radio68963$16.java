package com.mivorio.dev396765.app378077;

final class Radio68963_16 implements com.mivorio.dev396765.app378077.MetadataCallback {

    final Radio68963 radio;
    final AudioItem item;

    Radio68963_16(Radio68963 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    /**
     * Fills the track info fields for the item and shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {

        radio.removeDialog(3);
        radio.cleanupTrackInfo();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        // Set before showDialog so the flag is already true when the dialog appears.
        radio.showingTrackInfo = true;
        radio.resetTrackInfoThumbnail();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
