/*
 * Fills the Radio193862 track info fields for one AudioItem from metadata supplied by a service,
 * then shows the track info dialog and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio193862$16
    implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackMetadata metadataFromService)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings so values from an
        // earlier track are not shown.
        if(metadataFromService != null)
        {
            radio.trackInfoArtist = metadataFromService.artist;
            radio.trackInfoAlbum = metadataFromService.album;
            radio.trackInfoYear = metadataFromService.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        // The display fields are updated and the dialog is prepared before showDialog, so the
        // dialog opens with the new values.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio193862$16(Radio193862 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio193862 radio;
    final AudioItem item;
}
