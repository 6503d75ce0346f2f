package com.mivorio.dev396765.app378077;

final class Radio86837$16
	implements MetadataCallback {

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		Radio86837.dismissLoadingDialog(outer);
		outer.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year cleared so values from
		// a previous item do not remain.
		if(metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio86837.removeTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		Radio86837.dismissTrackInfoDialog(outer);
		// The dialog is shown only after every trackInfo field is set for this item.
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final AudioItem item;
	final Radio86837 outer;

	Radio86837$16(Radio86837 radio, AudioItem audioitem)
	{
		super();
		outer = radio;
		item = audioitem;
	}
}
