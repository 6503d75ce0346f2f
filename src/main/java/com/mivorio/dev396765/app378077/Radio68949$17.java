/*
 * Shows track info for one AudioItem without metadata: it removes dialog 3, takes the title and
 * description from the item, blanks artist, album, year and shoutcast, shows dialog 2 and logs the
 * event under an AssetFileDescriptor error label.
 */
package com.mivorio.dev396765.app378077;

final class Radio68949$17
    implements Runnable {

    Radio68949$17(Radio68949 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio68949.access$5200(radio);
        // Unlike the metadata callback, access$5400 runs here before the trackInfo fields are
        // filled.
        Radio68949.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio68949.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
    final Radio68949 radio;
}
