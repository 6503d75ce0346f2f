/*
 * Receives a StreamInfoTask outcome for one AudioItem. A loaded result goes to the outer
 * Radio86839's showTrackInfo with that item, and some failures store the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio86839LoadListener implements StreamInfoTask.LoadListener {
   final Radio86839 radio;
   final AudioItem item;

   Radio86839LoadListener(Radio86839 _radio, AudioItem _item) {
      this.radio = _radio;
      this.item = _item;
   }

   @Override
   public final void onLoaded(TrackMetadata2 metadata) {
      radio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int responseCode) {
      // Only ERROR_HTTP and ERROR_BAD_HTML record the HTML; any other error is ignored.
      if (responseCode == StreamInfoTask.ERROR_HTTP || responseCode == StreamInfoTask.ERROR_BAD_HTML) {
         radio.lastBadHtml = html;
      }
   }
}
