package com.mivorio.dev396765.app378077;

final class TrackLookupCallback implements StreamInfoTask.LoadListener {
   final Radio86839 radio;
   final AudioItem item;

   TrackLookupCallback(Radio86839 _radio, AudioItem _item) {
      this.radio = _radio;
      this.item = _item;
   }

   @Override
   public final void onLoaded(StreamMetadata metadata) {
      radio.onStreamMetadataLoaded(this.item, metadata);
   }

   @Override
   public final void onError(String html, int responseCode) {
      // Only response codes -3 and -1 record the HTML; any other error is ignored.
      if (responseCode == -3 || responseCode == -1) {
         radio.lastBadHtml = html;
      }
   }
}
