package com.mivorio.dev396765.app378077;

/**
 * Runnable that shows the track-info dialog for one AudioItem without metadata: only its title and
 * description are filled and artist, album, year and shoutcast are blank. It logs an analytics
 * event marking the error case.
 */
final class Radio68946$17
  implements Runnable
{
  final Radio68946 this$0;
  final AudioItem val$item;

  Radio68946$17(Radio68946 paramRadio68946, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio68946;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio68946.resetTrackInfoState(this.this$0);
    // The dialog is prepared here before the fields are filled, whereas the metadata callback
    // prepares it after refreshing the views.
    Radio68946.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Radio68946.refreshTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
