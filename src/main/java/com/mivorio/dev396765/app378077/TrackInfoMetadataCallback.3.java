/*
 * Fills the activity's track info fields from media metadata and the audio item, then refreshes
 * the views, marks track info as showing, removes dialog 3 and shows dialog 2. The title and
 * description always come from the item, while artist, album and year come from the metadata when
 * it is present. An analytics event records that the info came from MediaMetadata.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Radio68934 radio;
    final AudioItem item;

    TrackInfoMetadataCallback(Radio68934 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata data) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        Radio68934 activity = radio;
        AudioItem audioItem = item;
        String text = audioItem.title;
        activity.trackTitle = text;
        // A null metadata object blanks artist, album and year instead of leaving values from an
        // earlier track on screen.
        if(data != null) {
            activity = radio;
            String artist = data.artist;
            activity.trackArtist = artist;
            activity = radio;
            text = data.album;
            activity.trackAlbum = text;
            activity = radio;
            String year = data.year;
            activity.trackYear = year;
        }
        else {
            activity = radio;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }

        activity = radio;
        // Shoutcast is always cleared here because media metadata has no field for it.
        activity.trackShoutcast = "";
        activity = radio;
        AudioItem currentItem = item;
        String description = currentItem.description;
        activity.trackDescription = description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
