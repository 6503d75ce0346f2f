/*
 * Runnable that shows track info built only from the item's title and description, with artist,
 * album, year and the remaining fields blanked. It removes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68921ErrorRunnable implements Runnable {
	final Radio68921 radio;
	final AudioItem item;

	Radio68921ErrorRunnable(final Radio68921 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The loader and the info item are cleared before showing, and the scroll position is
		// reset to the top.
		radio.trackLoader = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
