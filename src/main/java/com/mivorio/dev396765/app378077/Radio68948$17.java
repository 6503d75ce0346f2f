/*
 * Shows track info with only the item's title and description, blanking every other field. It
 * closes dialog 3, opens dialog 2 and logs an analytics event labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68948$17 implements Runnable {
    final Radio68948 radio;
    final AudioItem item;

    Radio68948$17(Radio68948 r, AudioItem a) {
        radio = r;
        item = a;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshProgress();

        radio.saveTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
