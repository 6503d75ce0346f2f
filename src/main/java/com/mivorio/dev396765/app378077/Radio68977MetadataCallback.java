package com.mivorio.dev396765.app378077;

final class Radio68977MetadataCallback implements MetadataCallback
{

	final Radio68977 this$0;
	final AudioItem val$item;

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackLoader = null;
		this$0.trackInfoTitle = val$item.title;
		// Without metadata, artist, album and year are shown blank. The Shoutcast field is blank
		// in both cases.
		if (trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	Radio68977MetadataCallback(Radio68977 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}
}
