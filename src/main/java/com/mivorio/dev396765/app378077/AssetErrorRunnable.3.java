/*
 * Run to show the track info dialog on the AssetFileDescriptor error path. It clears the progress
 * dialog and refresh indicator, then takes only the title and description from the item and blanks
 * the artist, album, year and shoutcast fields. Last, it shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app378077;

final class AssetErrorRunnable implements Runnable {
    final Radio68986 outer;

    final AudioItem item;

    AssetErrorRunnable(Radio68986 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // dialog 3: track info progress, dialog 2: track info
        outer.removeDialog(3);
        outer.hideRefreshProgress();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
