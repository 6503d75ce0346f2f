/*
 * Fills the radio's track-info fields from a TrackMetadata result and the AudioItem's title and
 * description, then replaces dialog 3 with dialog 2 and logs an analytics event. A null metadata
 * blanks artist, album and year instead of failing.
 */
package com.mivorio.dev396765.app378077;

final class Radio68936MetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Radio68936 radio;

    Radio68936MetadataCallback(Radio68936 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.infoTask = null;

        radio.trackTitle = item.title;
        if (metadata != null) {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackYear = metadata.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Shoutcast text is always cleared, and the scroll position returns to the top for the new
        // dialog.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);

        Analytics.trackEvent("Radio",
                "Show Track Info",
                "MediaMetadata");
    }
}
