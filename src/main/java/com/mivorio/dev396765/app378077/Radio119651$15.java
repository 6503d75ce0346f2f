/*
 * Passes a stream-info result to the Radio119651 screen for its audio item; on error code -3 or -1
 * it keeps the raw response in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio119651$15 implements StreamInfoTask.LoadListener {

  final Radio119651 radio;

  final AudioItem audioItem;

  Radio119651$15(Radio119651 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(TrackMetadata2 metadata) {
    this.radio.showTrackInfo(this.audioItem, metadata);
  }

  @Override
  public final void onResultError(String response, int i) {
    if (i == -3 || i == -1) {
      this.radio.lastBadHtml = response;
    }
  }
}
