/*
 * Fills the Radio68943 track info fields for one AudioItem from the received metadata, shows the
 * track info dialog and logs the event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68943$16 implements MetadataCallback
{
    final Radio68943 radio;
    final AudioItem item;

    Radio68943$16(Radio68943 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        radio.removeDialog(3);
        Radio68943.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null, while the
        // title and description always come from the item.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio68943.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio68943.access$5400(radio);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
