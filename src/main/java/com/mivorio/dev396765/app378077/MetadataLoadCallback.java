/*
 * Receives a metadata lookup result for one audio item and fills the radio's track info fields
 * from it. It then shows dialog 2, after first removing dialog 3 and cancelling the timeout task.
 * When metadata is null, artist, album and year are blanked, and title and description still come
 * from the item.
 */
package com.mivorio.dev396765.app378077;

final class MetadataLoadCallback
        implements MetadataCallback
{

    final Radio193866 radio;
    final AudioItem item;

    MetadataLoadCallback(Radio193866 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.cancelTimeoutTask();
        // Both branches log the same analytics label, so the event does not separate a null result
        // from a real one.
        if(metadata != null)
        {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.adjustTrackInfoDescription();
            radio.showingTrackInfo = true;
            // Unlike in the error task, the dialog is prepared here only after the fields are set.
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        } else
        {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.adjustTrackInfoDescription();
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }
}
