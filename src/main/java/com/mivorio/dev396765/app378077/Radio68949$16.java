/*
 * Callback that shows track info for one AudioItem from received metadata: it removes dialog 3,
 * fills the radio's trackInfo fields from the item and the metadata, calls the access helpers,
 * sets showingTrackInfo, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68949$16
    implements MetadataCallback {

    Radio68949$16(Radio68949 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        radio.removeDialog(3);
        Radio68949.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year instead of leaving the values from an
        // earlier track.
        if (trackmetadata != null) {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared because this path has no stream data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio68949.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio68949.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
    final Radio68949 radio;
}
