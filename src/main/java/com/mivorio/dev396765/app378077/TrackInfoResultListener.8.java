/*
 * Forwards a loaded result together with the item to Radio69023.access$3100; on error it keeps the
 * html in radio.lastBadHtml only for codes -3 and -1 and ignores any other code.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoResultListener implements TrackInfoLoader.LoadListener {
  final Radio69023 radio;
  final AudioItem item;

  TrackInfoResultListener(Radio69023 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(final TrackMetadata2 result) {
    Radio69023.access$3100(radio, item, result);
  }

  @Override
  public final void onError(final String html, final int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
        radio.lastBadHtml = html;
    }
  }
}
