/*
 * A Runnable that removes dialog 3 and fills radio's track-info fields from the item's title and
 * description alone, blanking artist, album, year and the Shoutcast field, then shows dialog 2 and
 * logs an analytics event marked as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoFallback implements Runnable {
	final Radio68994 radio;
    final AudioItem item;

	TrackInfoFallback(Radio68994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearDialog();
		radio.saveDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.enableShareTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
