/*
 * Shows track info for one audio item from its title and description alone: it removes dialog 3,
 * the retriever and the album art, blanks artist, album, year and Shoutcast, opens dialog 2 and
 * logs an error-labelled event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68966$17 implements Runnable {
    final Radio68966 radio;
    final AudioItem       item;

    Radio68966$17(final Radio68966 radio, final AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.removeMediaMetadataRetriever();
        radio.removeAlbumArt();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
