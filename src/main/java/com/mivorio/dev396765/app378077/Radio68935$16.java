/*
 * When metadata for an AudioItem arrives, removes dialog 3, fills the owner's track fields from
 * the item and the metadata, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68935$16 implements MetadataCallback {

    Radio68935$16(Radio68935 radio68935, AudioItem item) {
        this.owner = radio68935;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        Radio68935.access$5200(owner);
        owner.trackTitle = item.title;
        if (trackmetadata != null) {
            owner.trackArtist = trackmetadata.artist;
            owner.trackAlbum = trackmetadata.album;
            owner.trackYear = trackmetadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio68935.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio68935.access$5400(owner);
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio68935 owner;
    final AudioItem item;
}
