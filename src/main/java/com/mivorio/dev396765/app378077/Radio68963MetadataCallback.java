/*
 * Turns a MetadataCallback result for one AudioItem into the track-info state of the outer
 * Radio68963. Title and description come from the item, and artist, album and year come from the
 * metadata. It then closes dialog 3, opens dialog 2 and logs an event tagged "MediaMetadata".
 */
package com.mivorio.dev396765.app378077;

final class Radio68963MetadataCallback implements MetadataCallback {

    final Radio68963 radio;
    final AudioItem item;

    Radio68963MetadataCallback(Radio68963 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {

        radio.removeDialog(3);
        radio.trackLoader = null;
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
