/*
 * Fills the radio's track-info fields for one audio item and shows dialog 2 after removing dialog
 * 3, the metadata retriever and the album art. A null result blanks artist, album and year. Title
 * and description always come from the item, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev396765.app378077;

final class Radio68966$16 implements MetadataCallback {
    final Radio68966 radio;
    final AudioItem    item;

    Radio68966$16(final Radio68966 radio, final AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata result) {
        radio.removeDialog(3);
        radio.removeMediaMetadataRetriever();
        radio.trackInfoTitle = item.title;
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.removeAlbumArt();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
