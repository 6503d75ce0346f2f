/*
 * Receives the media metadata lookup result for an item and fills the activity's track-info fields
 * from it. It then swaps dialog 3 for dialog 2 and logs which source supplied the info.
 */
package com.mivorio.dev396765.app378077;

final class MetadataResultCallback implements MetadataCallback {
    final Radio68955 activity;
    final AudioItem item;

    MetadataResultCallback(final Radio68955 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become empty strings rather
        // than null.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path never has shoutcast data, so the field is always cleared.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.refreshPlayerState();
        this.activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}// MetadataCallback
