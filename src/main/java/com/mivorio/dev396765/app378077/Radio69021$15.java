/*
 * Listener that passes loaded stream metadata to the activity's track-info display and keeps the
 * error text in lastBad7Html for error codes -3 and -1.
 */
package com.mivorio.dev396765.app378077;

final class Radio69021$15
  implements StreamInfoTask.LoadListener
{
  final Radio69021 radio;
  final AudioItem item;
  Radio69021$15(Radio69021 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackMetadata2 paramTrackMetadata2)
  {
    this.radio.showTrackInfo(this.item, paramTrackMetadata2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Other error codes are ignored and leave lastBad7Html unchanged.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.radio.lastBad7Html = paramString;
  }
}
