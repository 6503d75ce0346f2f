/*
 * Fills the track-info fields of a Radio68983 from the AudioItem alone, blanking artist, album,
 * year and shoutcast, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68983ErrorTrackInfoTask implements Runnable {
	final Radio68983 radio;
	final AudioItem item;

	Radio68983ErrorTrackInfoTask(final Radio68983 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Clearing first and then setting every field leaves no value from an earlier track.
		radio.clearTrackInfo();
		radio.refreshTrackInfoMenu();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
