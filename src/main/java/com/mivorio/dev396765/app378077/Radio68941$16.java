/*
 * Fills the radio's track-info fields from the item and its media metadata, then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio68941$16 implements MetadataCallback {
    final Radio68941 radio;
    final AudioItem item;

    Radio68941$16(Radio68941 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio68941.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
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
        Radio68941.refreshTrackInfoState(radio);
        radio.showingTrackInfo = true;
        Radio68941.resetTrackInfoView(radio);
        radio.showDialog(2);
        // The event label records metadata as the source, which tells this path apart from the
        // AssetFileDescriptor fallback in Radio68941$17.
        EventTracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
