/*
 * Shows track info for an item that has no metadata. It removes dialog 3, takes the title and
 * description from the item, blanks artist, album, year and the Shoutcast field, opens dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68926$17
  implements Runnable
{
  final Radio68926 radio;
  final AudioItem item;

  Radio68926$17(Radio68926 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio68926.access$5200(this.radio);
    Radio68926.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio68926.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
