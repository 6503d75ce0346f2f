/*
 * Shows the track-info dialog for an audio item with only its title and description, after
 * clearing the other fields. It also closes dialog 3 and logs the error event.
 */
package com.mivorio.dev396765.app378077;

final class Radio119651$17 implements Runnable {

  final Radio119651 radio;

  final AudioItem audioItem;

  Radio119651$17(Radio119651 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    // This resets the view before setting the fields, which is the opposite order from the
    // metadata callback.
    this.radio.resetTrackInfoView();
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.updateRefreshMenu();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
