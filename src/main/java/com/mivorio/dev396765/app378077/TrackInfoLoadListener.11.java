/*
 * Hands stream metadata for one AudioItem to the radio screen's showTrackInfo, and on error may
 * store the message in trackInfoError.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
  final Radio68964 radio;
  final AudioItem item;

  TrackInfoLoadListener(Radio68964 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata2 metadata) {
    radio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String message, int code) {
    //Only error codes -3 and -1 keep the message
    if (code != -3 && code != -1) {
      // Any other code leaves trackInfoError as it was.
      return;
    }
    radio.trackInfoError = message;
  }
}
