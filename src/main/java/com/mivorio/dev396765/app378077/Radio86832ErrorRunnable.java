/*
 * When run, closes dialog 3, clears the pending track loader and fills the radio's track-info
 * fields from the item's title and description only, blanking the artist, album, year and
 * shoutcast fields, then shows dialog 2 and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio86832ErrorRunnable implements Runnable {
	
	final Radio86832 radio;
	final AudioItem item;
	
	Radio86832ErrorRunnable(Radio86832 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackLoader = null;
      this.radio.trackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
