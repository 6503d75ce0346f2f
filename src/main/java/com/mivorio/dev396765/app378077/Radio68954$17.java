/*
 * Shows the track-info dialog for the captured item with only its title and description filled in.
 * It closes dialog 3 first and logs an analytics event tagged as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68954$17 implements Runnable {

    final Radio68954 activity;

    final AudioItem item;

    Radio68954$17(Radio68954 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio68954.clearTrackInfo(this.activity);
        Radio68954.prepareTrackInfoDialog(this.activity);
        // Artist, album, year and shoutcast are cleared to empty strings because there is no
        // metadata source on this path.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio68954.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        return;
    }
}
