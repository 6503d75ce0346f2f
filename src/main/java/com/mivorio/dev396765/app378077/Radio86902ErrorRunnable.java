/*
 * Fills the activity's track-info fields from one audio item when run, with no fetched metadata,
 * then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86902ErrorRunnable implements Runnable {
    final Radio86902 activity;
    final AudioItem item;

    Radio86902ErrorRunnable(Radio86902 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Loader and pending item are cleared first, so no fetch stays marked as running.
        this.activity.trackLoader = null;
        this.activity.trackInfoItem = null;

        this.activity.trackInfoTitle = this.item.title;
        // Only the title and description come from the item. Every other field is blank.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The description starts at its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
