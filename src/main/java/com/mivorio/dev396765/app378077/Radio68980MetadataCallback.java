/*
 * Copies metadata for one audio item into the owner's track-info fields, taking title and
 * description from the item itself. It then clears the loader and item references, removes dialog
 * 3, shows dialog 2 and logs an analytics event. Artist, album and year come from the metadata
 * when it is present.
 */
package com.mivorio.dev396765.app378077;

final class Radio68980MetadataCallback implements MetadataCallback {
    final Radio68980 owner;
    final AudioItem item;

    Radio68980MetadataCallback(Radio68980 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData) {
        this.owner.removeDialog(3);
        this.owner.trackLoader = null;
        this.owner.trackInfoTitle = this.item.title;
        if (metaData != null) {
            this.owner.trackInfoArtist = metaData.artist;
            this.owner.trackInfoAlbum = metaData.album;
            this.owner.trackInfoYear = metaData.year;
        } else {
            // Empty strings, not null, so dialog 2 always gets text.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path, whether or not metadata arrived.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
