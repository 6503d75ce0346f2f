/*
 * Fills the shared track-info fields on the Radio193858 screen once metadata for an AudioItem
 * arrives, then shows the track-info dialog. Title and description always come from the item;
 * artist, album and year come from the metadata when there is any. The event is logged with the
 * label "MediaMetadata".
 */
package com.mivorio.dev396765.app378077;

final class MetadataShowListener implements MetadataCallback {
  final Radio193858 radio;
  final AudioItem   item;

  MetadataShowListener(Radio193858 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata meta) {
    radio.removeDialog(3);
    radio.clearLoadingState();
    radio.trackInfoTitle = item.title;
    // The fields live on the shared radio object, so a null result blanks them instead of leaving
    // the previous track's artist, album and year on screen.
    if (meta != null) {
      radio.trackInfoArtist = meta.artist;
      radio.trackInfoAlbum = meta.album;
      radio.trackInfoYear = meta.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoView();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
