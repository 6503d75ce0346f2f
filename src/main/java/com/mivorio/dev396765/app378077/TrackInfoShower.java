/*
 * Metadata callback that fills the owner's track-info fields from the received metadata and the
 * AudioItem, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoShower implements MetadataCallback {
    final Radio69012 owner;
    final AudioItem item;

    TrackInfoShower(Radio69012 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {

        owner.removeDialog(3);

        // Clear out any old, cached info

        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;

        // Null metadata still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        } else {

            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Fill in info from the playlist

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.fillTrackInfo();

        owner.showingTrackInfo = true;

        // Actually show the dialog

        owner.prepareTrackInfoDialog();
        // prepareTrackInfoDialog runs only after the fields are filled and showingTrackInfo is
        // set.
        owner.showDialog(2);

        Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
