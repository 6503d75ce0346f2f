/*
 * Callback that fills the radio's track info fields for one AudioItem when its metadata arrives,
 * then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the metadata, or are blanked when it is null, so values from an earlier track never
 * remain. An analytics event is logged last.
 */
package com.mivorio.dev396765.app378077;

final class Radio68989$16
  implements MetadataCallback
{
  final Radio68989 radio;
  final AudioItem item;
  
  Radio68989$16(Radio68989 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    Radio68989.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio68989.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio68989.access$5400(this.radio);
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
