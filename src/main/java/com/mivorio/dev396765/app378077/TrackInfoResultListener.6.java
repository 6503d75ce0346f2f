package com.mivorio.dev396765.app378077;

final class TrackInfoResultListener
implements TrackInfoFetcher.ResultListener
{
	final Radio68993 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio68993 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		Radio68993.access$3100(radio, item, trackInfo);
	}

	@Override
	public final void onFailure(String html, int statusCode)
	{
		// Only these two status codes are recorded
		switch (statusCode)
		{
		// Any other failure code is dropped, leaving radio.lastBadTrackInfoHtml unchanged.
		case -3:
		case -1:
			radio.lastBadTrackInfoHtml = html;
			break;
		}
	}
}
