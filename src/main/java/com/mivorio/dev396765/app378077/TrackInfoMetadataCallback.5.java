/*
 * Fills the radio screen's track info for one AudioItem from MediaMetadata. Title and description
 * come from the item, while artist, album and genre come from the metadata, or are blank when it
 * is null, and the comment is always blank. It then formats the text, marks it ready, refreshes
 * the controls, shows dialog 2 and sends an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback implements MetadataCallback {
  final Radio68964 radio;
  final AudioItem item;

  TrackInfoMetadataCallback(Radio68964 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    //Dialog 3 is the progress dialog, dialog 2 shows the track info
    radio.removeDialog(3);
    radio.cancelTrackInfoTimeout();
    radio.trackInfoTitle = item.title;
    if (metadata != null) {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoGenre = metadata.genre;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoGenre = "";
    }
    radio.trackInfoComment = "";
    radio.trackInfoDescription = item.description;
    radio.formatTrackInfo();
    radio.trackInfoReady = true;
    radio.updateControls();
    radio.showDialog(2);
    Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
