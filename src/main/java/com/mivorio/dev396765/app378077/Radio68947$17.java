/*
 * Runnable that opens the track-info dialog for one item showing only its title and description,
 * and logs an Analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68947$17 implements Runnable {
	
	Radio68947$17(Radio68947 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio68947 radio;
    private final AudioItem item;
	
	@Override
	public final void run() {
        // Dismiss the progress dialog (3) and show the track info dialog (2)
        radio.removeDialog(3);
        radio.cancelAlarm();
        radio.keepScreenOn();
        radio.trackInfoTitle = item.title;
        // This path carries no metadata, so artist, album, year and shoutcast are cleared rather
        // than left from a previous track.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent(
            "Radio", "Show Track Info",
            "Error (AssetFileDescriptor)");
	}
}
