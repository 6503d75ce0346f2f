/*
 * Takes the metadata result for one track and shows it in the radio's info dialog. It drops dialog
 * 3 and the loader, then takes title and description from the item and artist, album and year from
 * the metadata. It shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68977MetadataCallback implements MetadataCallback
{

	final Radio68977 radio;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		radio.removeDialog(3);
		radio.trackLoader = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, but with empty artist, album and year strings
		// rather than nulls.
		if (trackMetadata != null)
		{
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else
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
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	Radio68977MetadataCallback(Radio68977 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
}
