package com.mivorio.dev396765.app378077;

final class MetadataInfoCallback implements MetadataCallback {
   final Radio86839 radio;
   final AudioItem item;

   MetadataInfoCallback(Radio86839 _radio, AudioItem _item) {
      this.radio = _radio;
      this.item = _item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      // Fields from the previous track are cleared first. When metadata is null, artist, album and
      // year become empty strings.
      radio.removeDialog(3);
      radio.clearTrackInfo();

      radio.trackTitle = item.title;

      if (metadata != null) {
         radio.trackArtist = metadata.artist;
         radio.trackAlbum = metadata.album;
         radio.trackYear = metadata.year;
      } else {
         radio.trackArtist = "";
         radio.trackAlbum = "";
         radio.trackYear = "";
      }

      radio.trackShoutcast = "";
      radio.trackDescription = item.description;

      // The fields are filled before the text is rebuilt and before the dialog is shown, so the
      // dialog shows this item's values.
      radio.updateTrackInfoText();

      radio.showingTrackInfo = true;

      radio.prepareTrackInfoDialog();
      radio.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
