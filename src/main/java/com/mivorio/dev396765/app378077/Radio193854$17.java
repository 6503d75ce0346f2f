/*
 * Fallback when the track cannot be read: shows track info built only from the item's title and
 * description, with artist, album, year and shoutcast blank, and logs an analytics event labelled
 * as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio193854$17 implements Runnable {
    final Radio193854 radio;
    final AudioItem item;

    Radio193854$17(Radio193854 radio193854, AudioItem audioitem) {
        super();
        radio = radio193854;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio193854.access$5200(radio);
        Radio193854.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio193854.access$5000(radio);
        radio.trackInfoShowing = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
