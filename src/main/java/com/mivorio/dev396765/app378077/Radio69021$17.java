/*
 * Fallback that shows dialog 2 with only the item's title and description and the other fields
 * blank, then logs the event under an AssetFileDescriptor error label.
 */
package com.mivorio.dev396765.app378077;

final class Radio69021$17
  implements Runnable
{
  final Radio69021 radio;
  final AudioItem item;
  Radio69021$17(Radio69021 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearLoadingState();
    // Unlike the metadata callback, this resets the panel before the fields are set.
    this.radio.resetTrackInfoPanel();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
