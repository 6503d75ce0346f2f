/*
 * Handles loaded track metadata: it fills the radio's track fields from the item and, when
 * available, from the metadata, then closes dialog 3, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio193868MetadataCallback
        implements MetadataCallback
{
    final Radio193868 radio;
    final AudioItem item;

    Radio193868MetadataCallback(Radio193868 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Same closing steps as the error path in Radio193868ErrorRunnable, but artist, album and year come
        // from the metadata.
        radio.removeDialog(3);
        radio.trackLoader = null;
        radio.trackTitle = item.title;
        // A null metadata object leaves artist, album and year blank, matching the error path,
        // rather than failing.
        if (metadata != null)
        {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackYear = metadata.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared last here, while the error path clears it next to trackLoader; both run before
        // showDialog.
        radio.trackInfoItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
