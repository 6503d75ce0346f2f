/*
 * Shows the track-info dialog for an item with only its title and description, leaving artist,
 * album, year and Shoutcast text empty, and logs the event under an AssetFileDescriptor error
 * label.
 */
package com.mivorio.dev396765.app378077;

final class Radio119649$17 implements Runnable {
    final Radio119649 radio;
    final AudioItem item;

    Radio119649$17(final Radio119649 radioOuter, final AudioItem itemInner) {
        radio = radioOuter;
        item = itemInner;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.showTrackInfoAlbumArt();
        radio.showTrackInfoDescription();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoAlbumArt();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
