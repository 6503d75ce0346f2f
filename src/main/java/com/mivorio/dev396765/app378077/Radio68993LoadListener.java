/*
 * Listens for stream info on one AudioItem and passes a successful result to the radio's
 * showTrackInfo; on failure it may keep the returned HTML in lastBadTrackInfoHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio68993LoadListener
implements StreamInfoTask.LoadListener
{
	final Radio68993 radio;
	final AudioItem item;

	Radio68993LoadListener(Radio68993 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only these two status codes are recorded
		switch (statusCode)
		{
		// Any other code skips the switch and leaves lastBadTrackInfoHtml unchanged.
		case StreamInfoTask.ERROR_HTTP:
		case StreamInfoTask.ERROR_BAD_HTML:
			radio.lastBadTrackInfoHtml = html;
			break;
		}
	}
}
