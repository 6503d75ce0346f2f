/*
 * Fills the track info fields on radio from the item's title and description alone, blanking
 * artist, album, year and shoutcast, then removes dialog 3, shows dialog 2, sets showingTrackInfo
 * and logs an analytics event labelled as an error.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio69023 radio;
  final AudioItem item;

  TrackInfoErrorRunnable(Radio69023 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio69023.access$5200(radio);
    Radio69023.access$5400(radio);

    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    Radio69023.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info",
        "Error (AssetFileDescriptor)");
  }
}
