/*
 * Runs when a track's metadata can't be read. It closes dialog 3, drops the pending trackLoader,
 * fills radio's track-info fields with only the item's title and description (the other text
 * fields are blanked and the scroll is reset), then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio193856ErrorRunnable implements Runnable {
    final Radio193856 radio;
    final AudioItem item;

    Radio193856ErrorRunnable(Radio193856 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackLoader = null;
        // Unlike Radio193856MetadataCallback, the pending item is cleared before the fields are assigned.
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
