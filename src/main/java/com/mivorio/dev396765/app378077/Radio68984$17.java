/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. Artist,
 * album, year and shoutcast are cleared because no metadata is available.
 */
package com.mivorio.dev396765.app378077;

final class Radio68984$17
  implements Runnable
{
  final Radio68984 this$0;
  final AudioItem val$item;

  Radio68984$17(Radio68984 paramRadio, AudioItem paramAudioItem)
  {
    this$0 = paramRadio;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio68984.access$5200(this$0);
    Radio68984.access$5400(this$0);
    this$0.trackInfoTitle = this.val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$item.description;
    Radio68984.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    // The event label marks this error path apart from the metadata path, which logs
    // "MediaMetadata".
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
