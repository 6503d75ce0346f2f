/*
 * Fallback run that shows the track-info dialog with only the item's title and description, leaves
 * artist, album, year and Shoutcast blank, and records the error-case analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86903$17 implements Runnable {

    final Radio86903 radio;
    final AudioItem item;

    Radio86903$17(Radio86903 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {

        // Dismiss the "retrieving track info" dialog
        radio.removeDialog(3);

        Radio86903.resetTrackInfo(radio);
        // Unlike the metadata callback, this prepares the dialog before the fields are filled.
        Radio86903.prepareTrackInfoDialog(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio86903.updateTrackInfoViews(radio);

        radio.showingTrackInfo = true;

        // Show the track info dialog
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
