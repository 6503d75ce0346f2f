/*
 * Fills the track info fields on radio, title and description from the item and artist, album and
 * year from the metadata, clears shoutcast, then sets showingTrackInfo, removes dialog 3, shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback implements MetadataCallback {
  final Radio69023 radio;
  final AudioItem item;

  TrackInfoMetadataCallback(Radio69023 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    radio.removeDialog(3);
    Radio69023.access$5200(radio);

    radio.trackInfoTitle = item.title;
    // With null metadata the three metadata fields are set to empty strings, so the dialog still
    // shows the item's title and description.
    if (metadata != null) {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    Radio69023.access$5000(radio);
    radio.showingTrackInfo = true;

    Radio69023.access$5400(radio);
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info",
        "MediaMetadata");
  }
}
