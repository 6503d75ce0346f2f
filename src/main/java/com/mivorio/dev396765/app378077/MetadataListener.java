/*
 * Fills the radio screen's track-info fields when metadata arrives, closes dialog 3 and shows
 * dialog 2. Title and description always come from the audio item, and the other fields come from
 * the metadata.
 */
package com.mivorio.dev396765.app378077;

final class MetadataListener implements MetadataCallback {
    final Radio68922 radio;
    final AudioItem item;

    MetadataListener(Radio68922 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);

        Radio68922.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year instead of
        // failing.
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

        Radio68922.access$5000(this.radio);
        this.radio.showingTrackInfo = true;

        Radio68922.access$5400(this.radio);
        this.radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
