/*
 * Metadata callback for one AudioItem: it closes dialog 3, fills the Radio68958 track-info fields
 * from the item and the metadata, marks track info as showing, opens dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68958$16 implements MetadataCallback {
    final /* synthetic */ AudioItem audioItem;
    final /* synthetic */ Radio68958 radio;

    Radio68958$16(Radio68958 radio68958, AudioItem item) {
        this.radio = radio68958;
        this.audioItem = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);

        com.mivorio.dev396765.app378077.Radio68958.access$5200(radio);
        radio.trackInfoTitle = audioItem.title;
        // Null metadata blanks artist, album and year instead of keeping values from an earlier
        // track.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;

        com.mivorio.dev396765.app378077.Radio68958.access$5000(radio);
        radio.showingTrackInfo = true;
        com.mivorio.dev396765.app378077.Radio68958.access$5400(radio);

        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
