/*
 * Runnable that closes dialog 3, ends the pending track-info request, and then opens dialog 2
 * showing only the item's own title and description.
 */
package com.mivorio.dev396765.app378077;

final class Radio68932ErrorRunnable implements Runnable {
	final Radio68932 radio;
	final AudioItem item;

	Radio68932ErrorRunnable(Radio68932 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.onTrackInfoRequestFinished();
		radio.updateTrackInfoState();
		radio.trackInfoTitle = item.title;
		// Other fields are set to empty strings so that values from an earlier track are not
		// shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
