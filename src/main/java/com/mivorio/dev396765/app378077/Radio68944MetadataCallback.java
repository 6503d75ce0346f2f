/*
 * Receives metadata for the item and fills the owner's track-info fields from it, then clears the
 * loader and info item and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class Radio68944MetadataCallback implements MetadataCallback
{
	final Radio68944 owner;
	final AudioItem item;

	Radio68944MetadataCallback(Radio68944 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata meta)
	{
		owner.removeDialog(3);
		owner.trackLoader = null;

		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year rather than failing, so the dialog still
		// opens with the title and description.
		if(meta != null)
		{
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;	
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
