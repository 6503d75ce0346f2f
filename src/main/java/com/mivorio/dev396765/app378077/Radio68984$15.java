/*
 * Listener for loading one AudioItem's track. A loaded TrackInfo is passed, with that item, to an
 * accessor on Radio68984, and some load errors are stored on it.
 */
package com.mivorio.dev396765.app378077;

final class Radio68984$15
  implements TrackLoader.ResultListener
{
  final Radio68984 this$0;
  final AudioItem val$item;

  Radio68984$15(Radio68984 paramRadio, AudioItem paramAudioItem)
  {
    this$0 = paramRadio;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackLoaded(TrackInfo paramTrackInfo)
  {
    Radio68984.access$3100(this$0, this.val$item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 fall through to store the message in trackLoadError. Any other code
    // returns and leaves the earlier value unchanged.
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this$0.trackLoadError = paramString;
  }
}
