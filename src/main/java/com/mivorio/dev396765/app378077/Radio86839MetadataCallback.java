/*
 * Receives metadata fetched for an audio item and fills the radio screen's track-info fields from
 * the metadata and the item, then removes one dialog, shows another and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86839MetadataCallback implements MetadataCallback {
   final Radio86839 radio;
   final AudioItem item;

   Radio86839MetadataCallback(Radio86839 _radio, AudioItem _item) {
      this.radio = _radio;
      this.item = _item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      radio.removeDialog(3);
      radio.trackInfoTask = null;

      radio.trackTitle = item.title;

      if (metadata != null) {
         radio.trackArtist = metadata.artist;
         radio.trackAlbum = metadata.album;
         radio.trackYear = metadata.year;
      } else {
         // Null metadata blanks artist, album and year so no values from an earlier track remain.
         radio.trackArtist = "";
         radio.trackAlbum = "";
         radio.trackYear = "";
      }

      radio.trackShoutcast = "";
      radio.trackDescription = item.description;

      // The fields are filled before the dialog is shown, so the dialog shows this item's values.
      radio.trackInfoScrollY = 0;

      radio.showingTrackInfo = true;

      radio.getTrackInfoItem = null;
      radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
