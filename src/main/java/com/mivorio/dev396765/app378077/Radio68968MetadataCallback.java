/*
 * Turns a MetadataCallback result for one AudioItem into the track-info state of the outer
 * Radio68968. Title and description come from the item, and artist, album and year come from the
 * metadata. It then closes dialog 3, opens dialog 2 and logs an event tagged "MediaMetadata".
 */
package com.mivorio.dev396765.app378077;

final class Radio68968MetadataCallback implements MetadataCallback {

    Radio68968MetadataCallback(Radio68968 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio68968 outer;
    final AudioItem item;
}
