/*
 * Runnable that closes dialog 3 on its Radio69022 owner, clears the pending info task and track,
 * then shows dialog 2 with track info built only from the track's own title and description.
 */
package com.mivorio.dev396765.app378077;

final class Radio69022ErrorRunnable implements Runnable {
    final Radio69022 owner;
    final AudioItem track;

    Radio69022ErrorRunnable(Radio69022 radio, AudioItem audioItem) {
        this.owner = radio;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.track.title;
        // Album, artist, year and shoutcast are blanked so values from an earlier track don't
        // remain.
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
