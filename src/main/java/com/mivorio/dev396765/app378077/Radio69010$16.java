/*
 * Fills the outer Radio69010's track-info fields when media metadata for an item arrives. It
 * removes dialog 3 and clears the old values, then sets title and description from the item and
 * artist, album and year from the metadata, or empty strings when the metadata is null. It then
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio69010$16 implements MediaItemMetadataTaskCallback {
    final Radio69010 outer;
    final AudioItem item;

    Radio69010$16(Radio69010 radio, AudioItem audioItem) { outer = radio; item = audioItem; }

    @Override public final void onMetadata(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // These run only after every field is set, so preparation and display see the new values.
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoDisplay();
        outer.showDialog(2);

        Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
