/*
 * Receives metadata read for one AudioItem and writes it into the outer Radio68978. It removes
 * dialog 3 and takes the title and description from the item. Artist, album and year come from the
 * metadata, or are empty when the metadata is null. It then clears the loader and pending item,
 * shows dialog 2 scrolled to the top, and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

/** Local class implementing MetadataCallback. */
final class Radio68978MetadataCallback implements MetadataCallback {
	final Radio68978 radio;
	final AudioItem item;
	Radio68978MetadataCallback (final Radio68978 outer, final AudioItem audioItem)
	{
		radio = outer;
		item = audioItem;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		radio.removeDialog(3);
		radio.trackLoader = null;
		radio.trackTitle = item.title;
		if (metadata != null)
		{
			radio.trackArtist = metadata.artist;
			radio.trackAlbum = metadata.album;
			radio.trackYear = metadata.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
