/*
 * Callback that passes a track's metadata to its Radio69022 owner: it closes dialog 3, clears the
 * info task and pending track, fills the track-info fields from the track and the metadata, resets
 * the scroll and shows dialog 2, logging an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio69022MetadataCallback implements MetadataCallback {
    final Radio69022 owner;
    final AudioItem track;

    Radio69022MetadataCallback(Radio69022 radio, AudioItem audioItem) {
        this.owner = radio;
        this.track = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.track.title;
        // A null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrack = null;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
