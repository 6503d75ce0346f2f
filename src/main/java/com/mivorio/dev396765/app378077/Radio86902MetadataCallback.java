/*
 * Receives metadata for one audio item and copies it, with the item's title and description, into
 * the activity's track-info fields, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86902MetadataCallback implements MetadataCallback {
    final Radio86902 activity;
    final AudioItem item;

    Radio86902MetadataCallback(Radio86902 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.trackLoader = null;

        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each show starts the scroll at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
