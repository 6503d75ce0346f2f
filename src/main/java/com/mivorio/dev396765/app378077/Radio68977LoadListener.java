/*
 * Forwards the result of a stream info fetch for one item to the radio screen: loaded metadata
 * goes to showTrackInfo, and some error pages are stored in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio68977LoadListener implements StreamInfoTask.LoadListener
{

	final Radio68977 radio;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackMetadata2 trackMetadata)
	{
		// Pairs the loaded metadata with the item given at construction.
		radio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only ERROR_HTTP and ERROR_BAD_HTML keep html in lastBadHtml. Other errors are ignored.
		if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_BAD_HTML)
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
