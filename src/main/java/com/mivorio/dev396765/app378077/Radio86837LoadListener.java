/*
 * Receives the StreamInfoTask result for one audio item and passes it to the Radio86837 instance:
 * metadata goes to showTrackInfo, and the page text of HTTP or bad-HTML errors goes to
 * lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio86837LoadListener
	implements StreamInfoTask.LoadListener {

	@Override
	public final void onLoaded(TrackMetadata2 metadata)
	{
		outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only these error codes keep the returned page.
		switch(errorCode)
		{
		case StreamInfoTask.ERROR_HTTP:
		case StreamInfoTask.ERROR_BAD_HTML:
			outer.lastBadHtml = html;
			break;
		}
	}

	/**
	 * Both fields are set once in the constructor and used by both callbacks.
	 */
	final AudioItem item;
	final Radio86837 outer;

	Radio86837LoadListener(Radio86837 radio, AudioItem audioitem)
	{
		super();
		outer = radio;
		item = audioitem;
	}
}
