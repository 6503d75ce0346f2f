/*
 * Fills the radio screen's track info from the AudioItem alone after a metadata error: title and
 * description come from the item and the other fields are blank. It then formats the text, marks
 * it ready, shows dialog 2 and sends an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio68964 radio;
  final AudioItem item;
  TrackInfoErrorRunnable(Radio68964 radio,
      AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.cancelTrackInfoTimeout();
    radio.updateControls();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoGenre = "";
    radio.trackInfoComment = "";
    radio.trackInfoDescription = item.description;
    radio.formatTrackInfo();
    radio.trackInfoReady = true;
    radio.showDialog(2);
    Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
