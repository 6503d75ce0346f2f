/*
 * Shows the track info dialog for one AudioItem using only its title and description, after
 * closing the busy dialog, and logs the case as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

	final class Radio68991$17 implements Runnable {
	final Radio68991 radio;
	final AudioItem item;
		Radio68991$17(Radio68991 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
		@Override
		public final void run() {
		// dialog 3 is the busy dialog, dialog 2 the track info dialog
		radio.removeDialog(3);
		Radio68991.resetTrackInfo(radio);
		Radio68991.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		// Every field other than the title and the description is blanked, because no metadata
		// exists on this path.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio68991.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	};
