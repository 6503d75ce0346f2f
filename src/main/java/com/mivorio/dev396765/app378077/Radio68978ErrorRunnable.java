/*
 * Runs when track metadata cannot be read for an item. It removes dialog 3, clears the outer
 * Radio68978's loader and pending item, sets the title and description from the item and blanks
 * the other track fields, shows dialog 2 scrolled to the top, and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

/** Local class implementing Runnable. */
final class Radio68978ErrorRunnable implements Runnable {
	final Radio68978 radio;
	final AudioItem item;
	Radio68978ErrorRunnable (final Radio68978 outer, final AudioItem audioItem)
	{
		radio = outer;
		item = audioItem;
	}
	
	@Override
	public void run() {
    	radio.removeDialog(3);
		radio.trackLoader = null;
		radio.trackInfoItem = null;
		
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog (2);
		
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
