package com.mivorio.dev396765.app378077;

/** Local class implementing MetadataCallback. */
final class Radio68978$16 implements MetadataCallback {
	final Radio68978 radio;
	final AudioItem item;
	Radio68978$16 (final Radio68978 outer, final AudioItem audioItem)
	{
		radio = outer;
		item = audioItem;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio68978.access$5200 (radio);
		radio.trackTitle = item.title;
		// Null metadata blanks artist, album and year so values from a previous track are not
		// shown. The Shoutcast field is always cleared.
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
		Radio68978.access$5000 (radio);
		radio.showingTrackInfo = true;
		Radio68978.access$5400 (radio);
		radio.showDialog(2);
		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
