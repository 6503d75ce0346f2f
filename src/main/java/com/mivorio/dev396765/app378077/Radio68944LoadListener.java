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
		// Codes ERROR_BAD_HTML and ERROR_HTTP keep the message in owner.lastBadHtml; other error codes are ignored.
		switch (code)
		{
		case StreamInfoTask.ERROR_BAD_HTML: 
		case StreamInfoTask.ERROR_HTTP: 
			owner.lastBadHtml = message;
			break;
		}
	}
}
