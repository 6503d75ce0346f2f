/*
 * When run, this drops dialog 3 and the radio's track loader, then fills the radio's info fields
 * from the item alone, with blank artist, album, year and Shoutcast text. It then shows dialog 2
 * and logs an asset descriptor error event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68977ErrorRunnable
	implements Runnable
{

	final Radio68977 radio;
	final AudioItem item;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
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

	Radio68977ErrorRunnable(Radio68977 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
}
