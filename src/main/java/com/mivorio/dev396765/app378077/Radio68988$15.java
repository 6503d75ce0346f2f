/*
 * Forwards a StreamInfoTask result for one AudioItem to Radio68988. A successful load shows track
 * info, error codes -3 and -1 store the returned html in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev396765.app378077;

final class Radio68988$15
implements StreamInfoTask.LoadListener
{
	final Radio68988 radio;
	final AudioItem item;
	Radio68988$15(Radio68988 radio, AudioItem item)
	{
		this.radio=radio;
		this.item=item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata2 stationInfo)
	{
		this.radio.showTrackInfo(this.item,stationInfo);
	}
	
	@Override
	public final void onError(String html, int error)
	{
		switch (error)
		{
			case -3:
			case -1:
				this.radio.lastBadHtml=html;
				break;
		}
	}
}
