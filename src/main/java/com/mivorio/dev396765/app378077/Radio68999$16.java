/*
 * Fills the radio's track-info fields from the item and its metadata, using empty strings when the
 * metadata is null. It then shows dialog 2 in place of dialog 3 and logs the event to Analytics.
 */
package com.mivorio.dev396765.app378077;

// Shows the track info using the retrieved metadata, if any.
final class Radio68999$16 implements MetadataCallback {
    final Radio68999 radio;
    final AudioItem item;
    Radio68999$16(Radio68999 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio68999.access$5200(radio);
        // Title and description always come from the item; only artist, album and year depend on
        // the metadata.
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist =  "";
            radio.trackInfoAlbum =  "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio68999.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio68999.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
