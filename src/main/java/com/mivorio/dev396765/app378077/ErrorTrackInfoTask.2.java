package com.mivorio.dev396765.app378077;

final class ErrorTrackInfoTask implements Runnable {
   final Radio86839 radio;
   final AudioItem item;

   ErrorTrackInfoTask(Radio86839 _radio, AudioItem _item) {
      this.radio = _radio;
      this.item = _item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.clearTrackInfo();
      radio.prepareTrackInfoDialog();

      radio.trackTitle = item.title;
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
      radio.trackShoutcast = "";
      radio.trackDescription = item.description;

      radio.updateTrackInfoText();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
