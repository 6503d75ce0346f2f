/*
 * Receives metadata for one audio item and shows it as track info on the owner: title and
 * description come from the item, while artist, album and year come from the metadata, or are
 * empty when it is null. The owner removes one dialog, the Shoutcast field is cleared, and the
 * display is updated before the track-info dialog is shown and the event is logged as
 * MediaMetadata.
 */
package com.mivorio.dev396765.app378077;

final class Radio68920$16 implements MetadataCallback {
    final Radio68920 owner;
    final AudioItem item;

    Radio68920$16(Radio68920 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.updateRefreshItem();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
