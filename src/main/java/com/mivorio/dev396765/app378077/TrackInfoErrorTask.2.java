/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and the shoutcast field, as MetadataResultCallback does for null metadata. The notification
 * is hidden before the fields are set, and the analytics label marks the AssetFileDescriptor error
 * path.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorTask implements Runnable {
    final Radio68951 radio;
    final AudioItem item;

    TrackInfoErrorTask(Radio68951 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.dismissTrackInfoDialog();
        radio.hideNotification();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoImage();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
