/*
 * Fills the radio's track-info fields from an item and its media metadata, using empty strings for
 * artist, album and year when the metadata is null, then swaps dialog 3 for dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio119649$16 implements MetadataCallback {
    final Radio119649 radio;
    final AudioItem item;

    Radio119649$16(Radio119649 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata md) {
        radio.removeDialog(3);
        radio.showTrackInfoAlbumArt();

        // display the metadata
        radio.trackInfoTitle = item.title;
        if (md == null) {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } else {
            radio.trackInfoArtist = md.artist;
            radio.trackInfoAlbum = md.album;
            radio.trackInfoYear = md.year;
        }
        // Cleared on this path whatever the metadata holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoAlbumArt();
        radio.showingTrackInfo = true;
        radio.showTrackInfoDescription();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
