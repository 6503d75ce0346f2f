/*
 * Once metadata is retrieved, fills radio's track-info fields from the metadata and the item,
 * refreshes the views, swaps the progress dialog for the track-info dialog and records an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

/**
 * Callback invoked when MediaMetadata has been retrieved.
 */
final class Radio86903$16 implements MetadataCallback {

    final Radio86903 radio;
    final AudioItem item;

    Radio86903$16(Radio86903 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata trackMetadata) {

        // Dismiss the "retrieving track info" dialog
        radio.removeDialog(3);

        Radio86903.resetTrackInfo(radio);

        radio.trackInfoTitle = item.title;

        // Without metadata, artist, album and year become empty strings; the title and description
        // always come from the item, and Shoutcast is always blank.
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

        Radio86903.updateTrackInfoViews(radio);

        radio.showingTrackInfo = true;

        Radio86903.prepareTrackInfoDialog(radio);

        // Show the track info dialog
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
