/*
 * Relays a stream-info lookup for one captured item back to the radio screen.
 */
package com.mivorio.dev396765.app378077;

final class Radio68930$15
		implements StreamInfoTask.LoadListener
{
	final Radio68930 radio;
	final AudioItem item;

	Radio68930$15( Radio68930 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved( TrackMetadata2 metadata2 )
	{
		radio.showTrackInfo(item, metadata2);
	}

	@Override
	public final void onResolveError( String badHtml, int errorCode )
	{
		// Only codes -3 and -1 store the returned HTML; other error codes change nothing.
		if (errorCode == -3) {
			radio.lastBadHtml = badHtml;
		}
		else if (errorCode == -1) {
			radio.lastBadHtml = badHtml;
		}
	}
}
