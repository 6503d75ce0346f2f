/*
 * Fills the track-info fields of the given Radio68951 from the returned metadata and the item,
 * then shows dialog 2 and logs an analytics event. Title and description always come from the
 * item, while artist, album and year come from the metadata or become empty strings when it is
 * null.
 */
package com.mivorio.dev396765.app378077;

final class MetadataResultCallback implements MetadataCallback {
    final Radio68951 radio;
    final AudioItem item;

    MetadataResultCallback(Radio68951 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata meta) {
        radio.removeDialog(3);
        radio.dismissTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        if (meta != null) {
            radio.trackInfoArtist = meta.artist;
            radio.trackInfoAlbum = meta.album;
            radio.trackInfoYear = meta.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoImage();
        radio.showingTrackInfo = true;
        radio.hideNotification();
        radio.showDialog(2);

        Analytics.trackEvent("Radio","Show Track Info", "MediaMetadata");
    }
}
