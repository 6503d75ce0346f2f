/*
 * Fallback that shows track info from the item's title and description alone, leaving the other
 * fields empty.
 */
package com.mivorio.dev396765.app378077;

final class Radio68941$17 implements Runnable {
    final Radio68941 radio;
    final AudioItem item;

    Radio68941$17(Radio68941 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio68941.clearTrackInfo(radio);
        // The view is reset before the fields are filled, whereas Radio68941$16 resets it after
        // refreshTrackInfoState.
        Radio68941.resetTrackInfoView(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio68941.refreshTrackInfoState(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        EventTracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
