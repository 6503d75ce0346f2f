package com.mivorio.dev396765.app378077;

final class Radio68977ErrorRunnable
	implements Runnable
{

	final Radio68977 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		// Same display as with metadata, but artist, album, year and Shoutcast are all left blank.
		// Only title and description come from the item.
		this$0.removeDialog(3);
		this$0.trackLoader = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Radio68977ErrorRunnable(Radio68977 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}
}
