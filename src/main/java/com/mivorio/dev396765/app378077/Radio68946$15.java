/*
 * Load listener tied to one Radio68946 and one AudioItem: on success it hands the metadata to
 * Radio68946.showTrackInfo for that item; on failure it keeps the string in lastBadHtml only for
 * codes -3 and -1, and ignores all other codes.
 */
package com.mivorio.dev396765.app378077;

final class Radio68946$15
  implements StreamInfoTask.LoadListener
{
  final Radio68946 this$0;
  final AudioItem val$item;

  Radio68946$15(Radio68946 paramRadio68946, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio68946;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackMetadata2 paramTrackMetadata2)
  {
    Radio68946.showTrackInfo(this.this$0, this.val$item, paramTrackMetadata2);
  }

  @Override
  public final void onFailed(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
