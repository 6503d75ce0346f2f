/*
 * Turns the metadata found for one AudioItem into the radio's track info fields, takes the title
 * and description from the item itself, and then shows the track info dialog.
 */
package com.mivorio.dev396765.app378077;

final class Radio68993MetadataCallback
implements MetadataCallback
{
	final Radio68993 radio;
	final AudioItem item;

	Radio68993MetadataCallback(Radio68993 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		// Remove the please-wait dialog
		radio.removeDialog(3);

		radio.trackLoader = null;
		
		// Populate the track info variables
		radio.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year set to empty strings
		// instead of null.
		if (null != trackMetadata)
		{
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;

		// Show the track info dialog
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
