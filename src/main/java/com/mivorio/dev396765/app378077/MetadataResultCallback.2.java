package com.mivorio.dev396765.app378077;

final class MetadataResultCallback implements MetadataCallback {
    final Radio68953 activity;
    final AudioItem audioItem;

    MetadataResultCallback(Radio68953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Every track-info field is overwritten, so nothing from an earlier item survives. With
        // null metadata, artist, album and year are blanked. Shoutcast text is always cleared.
        this.activity.removeDialog(3);
        Radio68953.stopTrackInfoTimeout(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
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
        Radio68953.formatTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Radio68953.refreshViews(this.activity);
        this.activity.showDialog(2);
        // The label "MediaMetadata" separates this path from the fallback in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
