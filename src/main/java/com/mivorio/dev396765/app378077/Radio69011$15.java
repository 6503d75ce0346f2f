/*
 * Listener for a StreamInfoTask about one AudioItem: it keeps the returned HTML on the outer
 * object for error codes -3 and -1, and passes resolved metadata with the item to access$3100.
 */
package com.mivorio.dev396765.app378077;

final class Radio69011$15
  implements StreamInfoTask.LoadListener
{
  final Radio69011 this$0;
  final AudioItem val$item;
  
  Radio69011$15(Radio69011 paramRadio69011, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio69011;this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResolveError(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onResolved(TrackMetadata2 metadata)
  {
    Radio69011.access$3100(this.this$0, this.val$item, metadata);
  }
}
