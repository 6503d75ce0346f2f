/*
 * Shows a fallback track-info dialog for an item: closes dialog 3, clears the owner's pending
 * request, fills only title and description, blanks artist, album, year and shoutcast, then shows
 * dialog 2. It logs the analytics label "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app378077;

final class ErrorTrackInfoRunnable implements Runnable {

    private final Radio68923 owner;
    private final AudioItem item;

    ErrorTrackInfoRunnable(Radio68923 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
