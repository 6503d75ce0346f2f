/*
 * Passes fetched stream metadata for one AudioItem to Radio68926 through access$3100. On a fetch
 * error it keeps the HTML in lastBadHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev396765.app378077;

final class Radio68926$15
  implements StreamInfoTask.LoadListener
{
  final Radio68926 radio;
  final AudioItem item;

  Radio68926$15(Radio68926 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onFetched(TrackMetadata2 metadata)
  {
    Radio68926.access$3100(this.radio, this.item, metadata);
  }

  @Override
  public final void onFetchError(String html, int errorCode)
  {
    if ((errorCode != -3) && (errorCode != -1))
    {
      return;
    }
    this.radio.lastBadHtml = html;
  }
}
