/*
 * Runnable that shows track info from only the item's title and description, with every other
 * field blanked; it logs the event as the AssetFileDescriptor error case.
 */
package com.mivorio.dev396765.app378077;

final class Radio69011$17 implements Runnable
{
  final Radio69011 this$0;
  final AudioItem val$item;
  
  Radio69011$17(Radio69011 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio69011.access$5200(this.this$0);
    // Unlike the metadata callback, this calls access$5400 before the fields are filled rather
    // than after.
    Radio69011.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio69011.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
