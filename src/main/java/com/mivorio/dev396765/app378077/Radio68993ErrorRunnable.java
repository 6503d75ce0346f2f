/*
 * Shows track info after a load error, using only the AudioItem: artist, album, year and shoutcast
 * are set to empty strings, then dialog 2 is shown and an analytics event is logged.
 */
package com.mivorio.dev396765.app378077;

final class Radio68993ErrorRunnable
implements Runnable
{
	final Radio68993 radio;
	final AudioItem item;

	Radio68993ErrorRunnable(Radio68993 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Remove the please-wait dialog
		radio.removeDialog(3);

		// trackLoader and trackInfoItem are cleared before the fields are filled, so no earlier
		// request state remains on the radio.
		radio.trackLoader = null;
		radio.trackInfoItem = null;

		// Populate the track info variables
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		// Show the track info dialog
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
