/*
 * Fills the Radio68948 track info fields from the received metadata, then shows dialog 2 in place
 * of dialog 3 and logs an analytics event. The title and description always come from the item.
 */
package com.mivorio.dev396765.app378077;

final class Radio68948$16 implements MetadataCallback {
    final Radio68948 radio;
    final AudioItem item;

    Radio68948$16(Radio68948 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        radio.stopRefreshProgress();

        radio.trackInfoTitle = item.title;
        // Null metadata blanks these three fields rather than leaving values from a previously
        // shown track.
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

        // The fields are all assigned before the views refresh and the state is saved.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.saveTrackInfoState();
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
