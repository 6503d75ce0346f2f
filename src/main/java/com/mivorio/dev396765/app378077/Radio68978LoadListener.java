package com.mivorio.dev396765.app378077;

/** Local class implementing LoadListener. */
final class Radio68978LoadListener implements StreamInfoTask.LoadListener {
	final Radio68978 radio;
	final AudioItem item;
	
	Radio68978LoadListener (final Radio68978 outer, final AudioItem audioItem)
	{
		radio = outer;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(final TrackMetadata2 metadata)
	{
		radio.showTrackInfo(item, metadata);
	}
	
	/**
	 * Only ERROR_HTTP and ERROR_BAD_HTML store the html in lastBadHtml. Other errors leave the
	 * previous value untouched.
	 */
	@Override
	public final void onError(final String html, final int errorCode)
	{
		if (errorCode == StreamInfoTask.ERROR_HTTP
				|| errorCode == StreamInfoTask.ERROR_BAD_HTML)
		{
			radio.lastBadHtml = html;
		}
	}
}
