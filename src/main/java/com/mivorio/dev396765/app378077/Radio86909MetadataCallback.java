/*
 * Once track metadata arrives, this callback closes dialog 3, clears the radio's trackLoader and
 * fills the radio's track-info fields from the item and the metadata, using empty strings when the
 * metadata is null. It then opens dialog 2 and records an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86909MetadataCallback implements MetadataCallback {
    final Radio86909 radio;
    final AudioItem  item;
    
    Radio86909MetadataCallback(final Radio86909 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.trackLoader = null;
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll position starts at the top for each newly shown track info.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
