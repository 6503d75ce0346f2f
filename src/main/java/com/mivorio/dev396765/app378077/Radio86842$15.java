/*
 * Listener for a stream info lookup on one AudioItem. A resolved result is passed with the item to
 * Radio86842.access$3100, and selected error codes record the failing URL on the radio.
 */
package com.mivorio.dev396765.app378077;

final class Radio86842$15 implements StreamInfoTask.LoadListener
{
	final Radio86842 radio;
	final AudioItem item;
	
	Radio86842$15(Radio86842 paramRadio86842, AudioItem paramAudioItem)
	{
        super();
		radio = paramRadio86842;
		item = paramAudioItem;
	}

	@Override
	public final void onResolved(TrackMetadata2 info)
	{
		Radio86842.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only these error codes remember the failing URL.
		if (error != -3 && error != -1)
		{
			return;
		}
		radio.lastFailedStreamUrl = url;
	}	
}
