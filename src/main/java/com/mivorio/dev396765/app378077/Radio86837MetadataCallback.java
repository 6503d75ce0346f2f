/*
 * Handles the metadata result for one audio item by filling the track-info fields of the
 * Radio86837 instance from the item and the metadata, then removing dialog 3 and showing dialog 2.
 * It also clears trackLoader and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86837MetadataCallback
	implements MetadataCallback {

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		outer.trackLoader = null;
		outer.trackInfoTitle = item.title;
		// With no metadata, the artist, album and year are blanked so that values from an earlier
		// item are not shown.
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
		// The scroll position starts at the top for each newly shown item.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final AudioItem item;
	final Radio86837 outer;

	Radio86837MetadataCallback(Radio86837 radio, AudioItem audioitem)
	{
		super();
		outer = radio;
		item = audioitem;
	}
}
