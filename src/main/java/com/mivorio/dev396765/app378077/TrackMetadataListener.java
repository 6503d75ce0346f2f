/*
 * Receives metadata for an item and shows it in Radio68965's track-info dialog: title and
 * description come from the item, artist, album and year from the metadata, and the shoutcast
 * field is blanked.
 */
package com.mivorio.dev396765.app378077;

final class TrackMetadataListener implements MetadataCallback {

    final Radio68965 radio;
    final AudioItem item;

    TrackMetadataListener(final Radio68965 radio, AudioItem item) {
        this.radio = radio; this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        radio.abortTrackInfo();

        radio.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.normalizeTrackInfo();
        radio.showingTrackInfo = true;
        radio.cancelTrackInfo();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
