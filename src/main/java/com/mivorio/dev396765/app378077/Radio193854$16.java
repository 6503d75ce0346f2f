/*
 * Fills the radio's trackInfo fields when metadata arrives, taking title and description from the
 * item and artist, album and year from the metadata, then shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev396765.app378077;

final class Radio193854$16 implements MetadataCallback {
    final Radio193854 radio;
    final AudioItem item;

    Radio193854$16(Radio193854 radio193854, AudioItem audioitem) {
        super();
        radio = radio193854;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        radio.removeDialog(3);
        Radio193854.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata still shows the info, with artist, album and year blank.
        if (trackmetadata != null) {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared in both cases.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio193854.access$5000(radio);
        radio.trackInfoShowing = true;
        Radio193854.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
