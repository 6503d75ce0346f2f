package com.mivorio.dev396765.app378077;

final class Radio86902$17 implements Runnable {
    final /* synthetic */ Radio86902 activity;
    final /* synthetic */ AudioItem item;

    Radio86902$17(Radio86902 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio86902.resetTrackInfo(this.activity);
        // The dialog is prepared here before the fields are filled.
        Radio86902.prepareTrackInfoDialog(this.activity);

        this.activity.trackInfoTitle = this.item.title;
        // Only the title and description come from the item. Every other field is blank.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio86902.updateTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
