package com.mivorio.dev396765.app378077;

final class TrackInfoEmptyRunnable implements Runnable
{
	final Radio68944 owner;
	final AudioItem item;

	TrackInfoEmptyRunnable(Radio68944 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Radio68944.access$5200(owner);
		Radio68944.access$5400(owner);

		// Same fields as the metadata callback with artist, album and year blank; only title and
		// description come from the item.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio68944.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
