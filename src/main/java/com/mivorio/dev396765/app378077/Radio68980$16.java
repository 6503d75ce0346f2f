package com.mivorio.dev396765.app378077;

/**
 * Fills the track info fields from media metadata and shows dialog 2. Null metadata gives blank
 * artist, album and year.
 */
final class Radio68980$16 implements MetadataCallback {
    final Radio68980 owner;
    final AudioItem item;

    Radio68980$16(Radio68980 this$0, AudioItem val$item) {
        this.owner = this$0;
        this.item = val$item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metaData) {
        this.owner.removeDialog(3);
        // Clears fields left from an earlier track before the new values are set.
        Radio68980.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (metaData != null) {
            this.owner.trackInfoArtist = metaData.artist;
            this.owner.trackInfoAlbum = metaData.album;
            this.owner.trackInfoYear = metaData.year;
        } else {
            // Empty strings, not null, so updateTrackInfoViews always gets text.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio68980.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Radio68980.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
