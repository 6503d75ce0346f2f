package com.mivorio.dev396765.app378077;

final class Radio86902$16 implements TrackMetadataListener {
    final /* synthetic */ Radio86902 activity;
    final /* synthetic */ AudioItem item;

    Radio86902$16(Radio86902 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Radio86902.resetTrackInfo(this.activity);

        this.activity.trackInfoTitle = this.item.title;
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
        this.activity.trackInfoDescription = this.item.description;
        Radio86902.updateTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        // The dialog is prepared only after the fields are filled and the view is updated.
        Radio86902.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
