/*
 * Shows track info once metadata arrives for one item: it removes dialog 3, copies the item's
 * title and description and the metadata's artist, album and year into the outer object's track
 * info fields, sets showingTrackInfo, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio69000$16 implements MetadataCallback {
    final Radio69000 outer;
    final AudioItem item;

    Radio69000$16(Radio69000 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        Radio69000.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with artist, album and year blank instead
        // of missing.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio69000.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio69000.access$5400(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
