/*
 * Listener bound to one AudioItem and Radio68992: a track result is shown via showTrackInfo for
 * that item, and errors with code 0xfffffffd or -1 store the string in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

	final class Radio68992$15
		implements StreamInfoTask.LoadListener
	{

		final AudioItem item;
		final Radio68992 radio;

		@Override
		public final void onTrackError(String s, int i)
		{
			if (i == 0xfffffffd || i == -1)
				radio.lastBadHtml = s;
		}

		@Override
		public final void onTrackResult(TrackMetadata2 trackmetadata2)
		{
			radio.showTrackInfo(item, trackmetadata2);
		}

		Radio68992$15(Radio68992 radio1, AudioItem audioitem)
		{
			radio = radio1;
			item = audioitem;
		}
	}
