/*
 * Takes a TrackMetadata result for one AudioItem and copies its artist, album and year into
 * Radio68962's trackInfo fields, next to the item's own title and description. It then swaps
 * dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68962MetadataCallback implements MetadataCallback {
    Radio68962MetadataCallback(Radio68962 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    final Radio68962 radio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata blanks the fields rather
        // than leaving values from a previous track.
        radio.removeDialog(3);
        radio.trackLoader = null;
        radio.trackInfoTitle = item.title;
        if(metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never supplies stream data, so the shoutcast field is always blank here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared along with trackLoader, so no item is left recorded as awaiting a fetch.
        radio.trackInfoItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
