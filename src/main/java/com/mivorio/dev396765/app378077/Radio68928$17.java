/*
 * Shows track info for one item using only its title and description, blanks the artist, album,
 * year and Shoutcast fields, and logs an error event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68928$17 implements Runnable {
	private final Radio68928 radio;
	
	private final AudioItem item;
	
	Radio68928$17(Radio68928 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio68928.stopRefreshProgress(radio);
		// Unlike the metadata callback, this shows the layout before the fields are filled and
		// prepared.
		Radio68928.showTrackInfoLayout(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio68928.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}		
}
