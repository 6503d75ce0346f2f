/*
 * Listener for one AudioItem's StreamInfoTask: loaded metadata is passed with the item to
 * Radio68989.access$3100.
 */
package com.mivorio.dev396765.app378077;

final class Radio68989$15
  implements StreamInfoTask.LoadListener
{
  final Radio68989 radio;
  final AudioItem item;
  
  Radio68989$15(Radio68989 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackMetadata2 trackInfo)
  {
    Radio68989.access$3100(this.radio, this.item, trackInfo);
  }
  
  @Override
  public final void onLoadFailed(String html, int error)
  {
    // Only error codes -3 and -1 keep the returned html in lastBadHtml; other failures change
    // nothing.
    if ((error == -3) || (error == -1)) {
      this.radio.lastBadHtml = html;
    }
  }
}
