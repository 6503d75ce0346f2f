package com.mivorio.dev396765.app378077;

final class Radio68977LoadListener implements StreamInfoTask.LoadListener
{

	final Radio68977 radio;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackMetadata2 trackMetadata)
	{
		radio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep html in lastBadHtml. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			radio.lastBadHtml = html;
			return;
		} else
		{
			return;
		}
	}

	Radio68977LoadListener(Radio68977 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
}
