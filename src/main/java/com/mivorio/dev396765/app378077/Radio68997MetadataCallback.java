/*
 * Receives metadata for an audio item and copies it into the radio's track-info fields. It then
 * clears the pending task and item, swaps dialogs and logs an analytics event. Title and
 * description always come from the item; artist, album and year come from the metadata.
 */
package com.mivorio.dev396765.app378077;

final class Radio68997MetadataCallback implements MetadataCallback {
    final Radio68997 radio;
    final AudioItem item;

    Radio68997MetadataCallback(Radio68997 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with artist, album and year left empty.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
