package com.mivorio.dev396765.app378077;

final class Radio68944LoadListener implements StreamInfoTask.LoadListener
{
	final Radio68944 owner;
	final AudioItem item;

	Radio68944LoadListener(Radio68944 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Codes -1 and -3 keep the message in owner.lastBadHtml; other error codes are ignored.
		switch (code)
		{
		case -1: 
		case -3: 
			owner.lastBadHtml = message;
			break;
		}
	}
}
