/*
 * Receives TrackLoader results for one audio item: a successful load is passed to
 * Radio119647.onTrackInfoLoaded, while an error only keeps the response text, and only for codes
 * -1 and -3.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener
	implements
		TrackLoader.ResultListener
{
	final Radio119647 radio;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio119647 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackInfo trackInfo)
	{
		Radio119647.onTrackInfoLoaded(radio, item, trackInfo);
	}
	@Override
	public final void onError(String aux, int error)
	{
		// Keep the response text for these error codes
		switch (error)
		{
			case -3 :
			{
				radio.lastBadTrackInfoHtml = aux;			
				break;
			}
			case -1 :
			{
				radio.lastBadTrackInfoHtml = aux;			
				break;
			}
		}
	}
}
