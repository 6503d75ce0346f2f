/*
 * Callback that fills the outer Radio69011's track-info fields from the captured AudioItem and the
 * received metadata, then removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio69011$16 implements MetadataCallback
{
  final Radio69011 this$0;
  final AudioItem val$item;
  
  Radio69011$16(Radio69011 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.this$0.removeDialog(3);
    Radio69011.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // With null metadata the artist, album and year are set to empty strings rather than left with
    // values from an earlier track.
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio69011.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio69011.access$5400(this.this$0);
    this.this$0.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
