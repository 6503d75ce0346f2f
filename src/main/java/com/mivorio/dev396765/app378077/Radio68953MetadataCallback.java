/*
 * Completes a metadata lookup for one item on Radio68953. It closes dialog 3, copies the item's
 * title and description plus the artist, album and year into the activity's track-info fields,
 * clears the pending task and item, and opens dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio68953MetadataCallback implements MetadataCallback {
    final Radio68953 activity;
    final AudioItem audioItem;

    Radio68953MetadataCallback(Radio68953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        activity.pendingTrackInfoTask = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result blanks artist, album and year so values from an earlier lookup do not
        // linger.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        activity.pendingItem = null;
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
