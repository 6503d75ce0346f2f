package com.mivorio.dev396765.app378077;

final class Radio68977LoadListener implements StreamInfoTask.LoadListener
{

	final Radio68977 this$0;
	final AudioItem val$item;

	@Override
	public final void onLoaded(TrackMetadata2 trackmetadata)
	{
		this$0.showTrackInfo(val$item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep s in lastBadHtml. Other errors are ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
			return;
		} else
		{
			return;
		}
	}

	Radio68977LoadListener(Radio68977 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}
}
