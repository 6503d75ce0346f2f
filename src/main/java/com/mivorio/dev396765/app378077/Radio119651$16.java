/*
 * Fills the Radio119651 track-info fields from metadata received for an audio item, then opens the
 * track-info dialog and logs the event.
 */
package com.mivorio.dev396765.app378077;

final class Radio119651$16 implements MetadataCallback {

  final Radio119651 radio;

  final AudioItem audioItem;

  Radio119651$16(Radio119651 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    this.radio.trackInfoTitle = this.audioItem.title;
    // A null result blanks artist, album and year instead of keeping values from an earlier track.
    if (trackMetadata != null) {
      this.radio.trackInfoArtist = trackMetadata.artist;
      this.radio.trackInfoAlbum = trackMetadata.album;
      this.radio.trackInfoYear = trackMetadata.year;
    }
    else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.updateRefreshMenu();
    // The flag and view reset come before showDialog(2), so the dialog opens after the new values
    // are in place.
    this.radio.showingTrackInfo = true;
    this.radio.resetTrackInfoView();
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
