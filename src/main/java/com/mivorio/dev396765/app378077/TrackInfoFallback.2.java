/*
 * Shows the track-info dialog from the audio item's title and description alone, with artist,
 * album, year and Shoutcast blank, after closing dialog 3. It then logs an analytics event
 * labelled with an asset-descriptor error.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoFallback implements Runnable {
    final Radio68922 radio;
    final AudioItem item;

    TrackInfoFallback(Radio68922 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);

        Radio68922.access$5200(this.radio);

        // The two radio helpers run before the fields are set here, while the metadata listener
        // calls one of them after.
        Radio68922.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        Radio68922.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
