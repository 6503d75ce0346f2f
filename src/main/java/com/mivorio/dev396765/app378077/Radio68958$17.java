/*
 * Runnable that shows track info for one AudioItem from the item alone: it closes dialog 3, sets
 * title and description with artist, album, year and shoutcast blank, opens dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68958$17 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Radio68958 radio;

    Radio68958$17(Radio68958 radio68958, AudioItem audioItem) {
        radio = radio68958;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        com.mivorio.dev396765.app378077.Radio68958.access$5200(radio);
        // Unlike the metadata callback, access$5400 is called here before the fields are filled,
        // not after showingTrackInfo is set.
        com.mivorio.dev396765.app378077.Radio68958.access$5400(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        com.mivorio.dev396765.app378077.Radio68958.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
