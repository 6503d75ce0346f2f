/*
 * Fills radio's track fields from the audio item and the given metadata, then shows dialog 2. It
 * first removes dialog 3 and stops the info loading. Title and description always come from the
 * audio item, and the Shoutcast field is always cleared. An analytics event is recorded.
 */
package com.mivorio.dev396765.app378077;

/**
 * An anonymous class to handle MediaMetadata
 */
final class Radio68939$16 implements MetadataCallback {
    final Radio68939 radio;
    final AudioItem audioItem;

    Radio68939$16(Radio68939 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata track) {
        radio.removeDialog(3);
        Radio68939.stopTrackInfoLoading(radio);

        radio.trackTitle = audioItem.title;
        // With null metadata, artist, album and year become empty strings instead of keeping
        // values from an earlier track.
        if (track != null) {
            radio.trackArtist = track.artist;
            radio.trackAlbum = track.album;
            radio.trackYear = track.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = audioItem.description;
        // Here the dialog is updated before the views are reset.
        Radio68939.updateTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        Radio68939.resetTrackInfoViews(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
