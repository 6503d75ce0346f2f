/*
 * Turns a metadata lookup result into the track info dialog. The title and description come from
 * the item, while artist, album and year come from the metadata. When the result is null, those
 * three fields are empty strings instead.
 */
package com.mivorio.dev396765.app378077;

final class MetadataInfoCallback implements MetadataCallback {
    final Radio68986 outer;

    final AudioItem item;

    MetadataInfoCallback(Radio68986 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // dialog 3: track info progress, dialog 2: track info
        outer.removeDialog(3);
        outer.hideRefreshProgress();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year, rather than
        // being treated as a failure.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
