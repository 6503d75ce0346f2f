/*
 * Callback that runs once track metadata arrives: it closes dialog 3, fills the activity's
 * track-info fields from the item and the metadata, shows dialog 2, and logs the view as coming
 * from MediaMetadata.
 */
package com.mivorio.dev396765.app378077;

final class Radio69021$16
  implements MetadataCallback
{
  final Radio69021 radio;
  final AudioItem item;
  Radio69021$16(Radio69021 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.radio.removeDialog(3);
    this.radio.clearLoadingState();
    this.radio.trackInfoTitle = this.item.title;
    // With null metadata, artist, album and year become empty strings rather than keeping values
    // from an earlier track.
    if (paramTrackMetadata != null)
    {
      this.radio.trackInfoArtist = paramTrackMetadata.artist;
      this.radio.trackInfoAlbum = paramTrackMetadata.album;
      this.radio.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    // The panel is reset after the views are refreshed and before the dialog opens.
    this.radio.resetTrackInfoPanel();
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
