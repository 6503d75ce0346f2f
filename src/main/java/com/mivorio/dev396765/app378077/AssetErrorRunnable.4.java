package com.mivorio.dev396765.app378077;

final class AssetErrorRunnable
implements Runnable
{
	final Radio68993 radio;
	final AudioItem item;

	AssetErrorRunnable(Radio68993 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Remove the please-wait dialog
		radio.removeDialog(3);

		Radio68993.access$5200(radio);
		Radio68993.access$5400(radio);

		// Populate the track info variables
		radio.trackInfoTitle = item.title;
		// No metadata exists on this path, so artist, album, year and Shoutcast are always empty;
		// only title and description come from the item.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio68993.access$5000(radio);

		radio.showingTrackInfo = true;

		// Show the track info dialog
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
