/*
 * Metadata callback that fills the owner's track-info fields for one AudioItem and swaps dialog 3
 * for dialog 2. Artist, album and year come from the metadata, or become empty strings when it is
 * null.
 */
package com.mivorio.dev396765.app378077;

final class Radio68961$16 implements MetadataCallback {
    final Radio68961 owner;
    final AudioItem item;

    Radio68961$16(Radio68961 radio, AudioItem audioItem) {
        super();
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Radio68961.access$5200(owner);
        // Title and description always come from the item, not the metadata.
        owner.trackInfoTitle = item.title;
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every trackInfo field has been assigned; showingTrackInfo is set before
        // dialog 2 is shown.
        Radio68961.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio68961.access$5400(owner);
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
