/*
 * When run, fills the owner's track-info fields from the item alone, leaving artist, album, year
 * and shoutcast blank, clears the loader and info item, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio68944ErrorRunnable implements Runnable
{
	final Radio68944 owner;
	final AudioItem item;

	Radio68944ErrorRunnable(Radio68944 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.trackLoader = null;
		owner.trackInfoItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The new text starts unscrolled.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
