package com.mivorio.dev396765.app378077;

/**
 * A Runnable fallback for when track metadata cannot be read. It shows the track-info dialog with
 * only the item's title and description, blanks the other fields so no earlier values remain, and
 * logs the event as an AssetFileDescriptor error.
 */
final class TrackInfoErrorTask implements Runnable {
  final Radio193858 radio;
  final AudioItem   item;

  TrackInfoErrorTask(Radio193858 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearLoadingState();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    radio.refreshTrackInfoView();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
