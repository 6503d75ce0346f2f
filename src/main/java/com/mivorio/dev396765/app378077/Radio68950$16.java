/*
 * Callback that, once metadata for an item arrives, dismisses dialog 3, fills the radio's
 * track-info fields and shows dialog 2, then logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68950$16 implements MetadataCallback {
    final Radio68950 radio;
    final AudioItem item;

    Radio68950$16(Radio68950 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        this.radio.showPlaying();
        this.radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping values from an earlier
        // item.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        // Called after every field is set, so the layouts show this item's values.
        this.radio.updateTrackInfoLayouts();
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackInfoPaging();
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
