/*
 * Swaps dialog 3 for dialog 2 on the given Radio69008, showing track info built from the
 * AudioItem's title and description only, with other fields blanked, then logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio69008ErrorRunnable implements Runnable {
	
	final Radio69008 radio;
	final AudioItem item;
	
	Radio69008ErrorRunnable(Radio69008 radio69008, AudioItem item) {
		radio = radio69008;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackLoader = null;								
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;		
		// Blank strings rather than null, so these fields hold text.
		radio.trackInfoArtist = "";	
		radio.trackInfoAlbum = "";	
		radio.trackInfoYear = "";		
		radio.trackInfoShoutcast = "";	// No ShoutCast issue.
		radio.trackInfoDescription = item.description;

		// Reset scroll so the new text starts at its top.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
