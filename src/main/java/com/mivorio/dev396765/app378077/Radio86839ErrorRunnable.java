/*
 * Posted runnable that, for one AudioItem, closes dialog 3 and drops the pending task and item
 * references on the outer Radio86839. It then opens dialog 2 with only the item's title and
 * description.
 */
package com.mivorio.dev396765.app378077;

final class Radio86839ErrorRunnable implements Runnable {
   final Radio86839 radio;
   final AudioItem item;

   Radio86839ErrorRunnable(Radio86839 _radio, AudioItem _item) {
      this.radio = _radio;
      this.item = _item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.getTrackInfoItem = null;

      radio.trackTitle = item.title;
      // Other fields become empty strings rather than null.
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
      radio.trackShoutcast = "";
      radio.trackDescription = item.description;

      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
