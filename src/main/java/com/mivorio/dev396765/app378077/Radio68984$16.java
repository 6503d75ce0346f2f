package com.mivorio.dev396765.app378077;

/**
 * Metadata callback for one AudioItem that fills Radio68984's track-info fields and then shows
 * dialog 2, after removing dialog 3.
 */
final class Radio68984$16
  implements MetadataCallback
{
  final Radio68984 this$0;
  final AudioItem val$item;

  Radio68984$16(Radio68984 paramRadio, AudioItem paramAudioItem)
  {
    this$0 = paramRadio;
    val$item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this$0.removeDialog(3);
    Radio68984.access$5200(this$0);
    this$0.trackInfoTitle = this.val$item.title;
    // Null metadata still shows the dialog, but artist, album and year are set to empty strings so
    // values from an earlier track do not remain.
    if (paramTrackMetadata != null)
    {
      this$0.trackInfoArtist = paramTrackMetadata.artist;
      this$0.trackInfoAlbum = paramTrackMetadata.album;
      this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$item.description;
    Radio68984.access$5000(this$0);
    // The flag is set before dialog 2 is shown.
    this$0.showingTrackInfo = true;
    Radio68984.access$5400(this$0);
    this$0.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
