/*
 * Runs on the Radio68953 screen after a failed lookup. It closes dialog 3, clears the pending task
 * and item, and opens dialog 2 showing only the item's title and description, then logs an
 * AssetFileDescriptor error event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68953ErrorRunnable implements Runnable {
    final Radio68953 activity;
    final AudioItem audioItem;

    Radio68953ErrorRunnable(Radio68953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        activity.pendingTrackInfoTask = null;
        activity.pendingItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // A zero offset starts the description at its top.
        activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
