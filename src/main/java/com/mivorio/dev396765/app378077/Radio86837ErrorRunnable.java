/*
 * Posted runnable that, for one AudioItem, closes dialog 3 and opens dialog 2, filling the outer
 * Radio86837's track-info fields from the item alone.
 */
package com.mivorio.dev396765.app378077;

final class Radio86837ErrorRunnable
	implements Runnable {

	@Override
	public final void run()
	{
		// Fallback that shows only the title and description, clearing other fields from any
		// earlier track.
		outer.removeDialog(3);
		outer.trackLoader = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset goes back to the top, so the new content does not open at a previous
		// item's position.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// showDialog runs only after every field is set, so the dialog opens with this item's
		// values.
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final AudioItem item;
	final Radio86837 outer;

	Radio86837ErrorRunnable(Radio86837 radio, AudioItem audioitem)
	{
		super();
		outer = radio;
		item = audioitem;
	}
}
