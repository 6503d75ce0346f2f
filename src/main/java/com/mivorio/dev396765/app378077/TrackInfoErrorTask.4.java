/*
 * Fills Radio68987's track info from an AudioItem alone, with artist, album, year and shoutcast
 * left blank, closes dialog 3, shows dialog 2 and logs an analytics event for this error case.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorTask implements Runnable {
	final Radio68987 radio;
	final AudioItem item;

	TrackInfoErrorTask(Radio68987 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.clearTrackInfo();
		radio.prepareTrackInfoPanel();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);	// track info dialog

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
