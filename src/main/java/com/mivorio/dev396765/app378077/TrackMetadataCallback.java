/*
 * Shows media metadata for an item in the owner's track-info dialog. It closes dialog 3 and clears
 * the pending request, takes artist, album and year from the metadata, always blanks shoutcast,
 * shows dialog 2, and logs a "MediaMetadata" analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackMetadataCallback implements MetadataCallback {

    private final Radio68923 owner;
    private final AudioItem item;

    TrackMetadataCallback(Radio68923 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with only the item's title and description filled.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
