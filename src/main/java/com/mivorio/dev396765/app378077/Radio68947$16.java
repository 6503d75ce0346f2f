/*
 * Fills the Radio68947 track-info fields for one item from media metadata, then opens the
 * track-info dialog and logs the event to Analytics.
 */
package com.mivorio.dev396765.app378077;

final class Radio68947$16 implements MetadataCallback {
	
	Radio68947$16(Radio68947 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio68947 radio;
    private final AudioItem item;
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
        // Dismiss the progress dialog (3) and show the track info dialog (2)
        radio.removeDialog(3);
        radio.cancelAlarm();
        radio.trackInfoTitle = item.title;
        // A null metadata still opens the dialog, with artist, album and year set to empty strings
        // so an earlier track's values are not shown.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called only after every field is set, so it sees this item's values.
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.keepScreenOn();
        radio.showDialog(2);
        Analytics.logEvent(
            "Radio", "Show Track Info",
            "MediaMetadata");
	}
}
