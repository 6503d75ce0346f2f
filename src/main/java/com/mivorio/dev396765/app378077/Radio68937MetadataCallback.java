/*
 * Takes the result of a track metadata lookup for one item on Radio68937. It closes dialog 3,
 * clears the loader, copies artist, album and year, or empty strings for a null result, and takes
 * the title and description from the item. It then resets the scroll, marks track info as showing,
 * clears the pending item, shows dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68937MetadataCallback implements MetadataCallback {
    final Radio68937	radio;
    final AudioItem			item;
    
    Radio68937MetadataCallback(Radio68937 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.trackLoader = null;

        /*
         *  Now show the metadata, even if we didn't find any.
         */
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
