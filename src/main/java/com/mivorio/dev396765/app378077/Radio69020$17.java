/*
 * Runnable that fills the track info from the AudioItem alone, leaving artist, album, year and
 * shoutcast blank. It then exports the fields, shows dialog 2 in place of dialog 3 and logs an
 * analytics event labelled as an error.
 */
package com.mivorio.dev396765.app378077;

final class Radio69020$17 implements Runnable {
	final com.mivorio.dev396765.app378077.Radio69020 radio;
	final com.mivorio.dev396765.app378077.AudioItem audioItem;

	Radio69020$17(com.mivorio.dev396765.app378077.Radio69020 radio, com.mivorio.dev396765.app378077.AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.setShowTrackMenu();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.exportTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
