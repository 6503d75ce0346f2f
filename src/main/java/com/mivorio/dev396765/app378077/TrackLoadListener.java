package com.mivorio.dev396765.app378077;

/**
 * Adapts TrackLoader callbacks to the radio screen. A successful load passes the item and its
 * metadata to showTrackInfo, and an error only records the returned html for the two codes listed
 * below, leaving the screen unchanged.
 */
final class TrackLoadListener implements TrackLoader.LoadListener {
  final Radio193858 radio;
  final AudioItem   item;

  TrackLoadListener(Radio193858 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata2 metadata) {
    radio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String html, int errorcode) {
    // only the error codes -3 and -1 keep the returned html
    switch(errorcode) {
      case -3:
      case -1:
        radio.lastBadHtml = html;
        break;

      default:
        break;
    }
  }
}
