/*
 * Runnable that shows track info for one AudioItem using only its title and description. It blanks
 * artist, album, year and shoutcast, removes dialog 3, shows dialog 2 and logs an event labelled
 * as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68989$17
  implements Runnable
{
  final Radio68989 radio;
  final AudioItem item;
  
  Radio68989$17(Radio68989 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio68989.access$5200(this.radio);
    // Here access$5400 runs before the fields are filled, while the metadata callback calls it
    // after showingTrackInfo is set.
    Radio68989.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio68989.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
