/*
 * Fills the radio's track-info fields when metadata arrives: it closes dialog 3 and clears the
 * loader, takes the title and description from the item and the artist, album and year from the
 * metadata, then shows dialog 2 and logs an event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86832MetadataCallback implements MetadataCallback {

	final Radio86832 radio;
	final AudioItem item;
	
	Radio86832MetadataCallback(Radio86832 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
      this.radio.removeDialog(3);
      this.radio.trackLoader = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with these three fields set to empty strings rather
      // than null.
      if (trackMetadata != null) {
        this.radio.trackInfoArtist = trackMetadata.artist;
        this.radio.trackInfoAlbum = trackMetadata.album;
        this.radio.trackInfoYear = trackMetadata.year;
      } else {
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The scroll position is reset and showingTrackInfo set before dialog 2 is shown.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.trackInfoItem = null;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
