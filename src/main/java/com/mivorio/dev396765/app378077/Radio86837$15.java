package com.mivorio.dev396765.app378077;

/**
 * Listener for one item's stream info lookup. On success it shows the track info for that item.
 */
final class Radio86837$15
	implements StreamInfoTask.LoadListener {

	@Override
	public final void loaded(TrackMetadata2 metadata)
	{
		Radio86837.showStreamTrackInfo(outer, this.item, metadata);
	}

	@Override
	public final void loadFailed(String html, int errorCode)
	{
		// Only these error codes keep the returned page.
		switch(errorCode)
		{
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}

	final AudioItem item;
	final Radio86837 outer;

	Radio86837$15(Radio86837 radio, AudioItem audioitem)
	{
		super();
		outer = radio;
		item = audioitem;
	}
}
