/*
 * Shows the track info dialog for one AudioItem using only its title and description, clears the
 * artist, album, year and shoutcast fields, and logs the event as an error case.
 */
package com.mivorio.dev396765.app378077;

final class Radio68943$17 implements Runnable
{
    final Radio68943 radio;
    final AudioItem item;

    Radio68943$17(Radio68943 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio68943.access$5200(radio);
        Radio68943.access$5400(radio);

        // Unlike the metadata callback, both access calls run before any field is set.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio68943.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
