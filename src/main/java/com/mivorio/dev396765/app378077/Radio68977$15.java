package com.mivorio.dev396765.app378077;

final class Radio68977$15 implements StreamInfoTask.LoadListener
{

	final Radio68977 this$0;
	final AudioItem val$item;

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		Radio68977.access$3100(this$0, val$item, trackmetadata);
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

	Radio68977$15(Radio68977 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}
}
