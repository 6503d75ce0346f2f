/*
 * Fills the Radio68926 track-info fields from an item and its metadata, removes dialog 3, opens
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68926$16
  implements MetadataCallback
{
  final Radio68926 radio;
  final AudioItem item;

  Radio68926$16(Radio68926 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    Radio68926.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // With no metadata, artist, album and year become empty strings, so values from an earlier
    // track are not shown. Title and description always come from the item, and the Shoutcast
    // field is always blanked.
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
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio68926.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio68926.access$5400(this.radio);
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
