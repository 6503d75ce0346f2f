/*
 * Fills radio's track-info fields from a TrackMetadata result and shows dialog 2, after closing
 * dialog 3 and dropping the pending trackLoader. Title and description always come from the item,
 * and the shoutcast field is always blanked.
 */
package com.mivorio.dev396765.app378077;

final class Radio193856MetadataCallback implements MetadataCallback {
    final Radio193856 radio;
    final AudioItem item;

    Radio193856MetadataCallback(Radio193856 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        this.radio.trackLoader = null;
        this.radio.trackInfoTitle = this.item.title;
        // Null metadata gives empty artist, album and year. A non-null result has its fields
        // copied as they are, nulls included.
        if (trackMetadata != null) {
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
