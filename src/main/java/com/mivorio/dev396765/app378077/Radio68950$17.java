/*
 * Runnable that shows track info with only the item's title and description, blanks the other
 * fields, and logs the event under an error label.
 */
package com.mivorio.dev396765.app378077;

final class Radio68950$17 implements Runnable {
    final Radio68950 radio;
    final AudioItem item;

    Radio68950$17(Radio68950 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        this.radio.showPlaying();
        // Here paging is updated before the fields change and before showingTrackInfo is set.
        this.radio.updateTrackInfoPaging();
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.updateTrackInfoLayouts();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
