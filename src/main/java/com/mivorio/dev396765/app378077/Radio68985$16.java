/*
 * Fills Radio68985's track-info fields for one AudioItem from TrackMetadata, then shows dialog 2
 * and logs an analytics event. Dialog 3 is removed first, and the title and description always
 * come from the item.
 */
package com.mivorio.dev396765.app378077;

final class Radio68985$16 implements MetadataCallback {
    final Radio68985 outer;
    final AudioItem item;

    Radio68985$16(final Radio68985 radio, final AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // When metadata is null, artist, album and year are blanked rather than left holding
        // values from an earlier track.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast info is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
