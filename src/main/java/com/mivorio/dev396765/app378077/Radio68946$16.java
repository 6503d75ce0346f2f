package com.mivorio.dev396765.app378077;

/**
 * Metadata callback that fills Radio68946's track-info fields for one AudioItem and then shows
 * dialog 2, after removing dialog 3 and resetting the track-info state. Title and description
 * always come from the item, and shoutcast is always blank. With null metadata, artist, album and
 * year are set to empty strings, so text from an earlier track is not left behind.
 */
final class Radio68946$16
  implements MetadataCallback
{
  final Radio68946 this$0;
  final AudioItem val$item;

  Radio68946$16(Radio68946 paramRadio68946, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio68946;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.this$0.removeDialog(3);
    Radio68946.resetTrackInfoState(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    if (paramTrackMetadata != null)
    {
      this.this$0.trackArtist = paramTrackMetadata.artist;
      this.this$0.trackAlbum = paramTrackMetadata.album;
      this.this$0.trackYear = paramTrackMetadata.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    // The views are refreshed only after every field is set; showingTrackInfo is set before the
    // dialog is prepared and shown.
    Radio68946.refreshTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio68946.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
