/*
 * Shows track info for an item using only its title and description, then swaps dialog 3 for
 * dialog 2 and logs an analytics event that tags the asset file descriptor error case.
 */
package com.mivorio.dev396765.app378077;

final class AssetErrorRunnable implements Runnable {
    final Radio68955 activity;
    final AudioItem item;

    AssetErrorRunnable(final Radio68955 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        this.activity.refreshPlayerState();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track don't
        // linger.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}// Runnable
