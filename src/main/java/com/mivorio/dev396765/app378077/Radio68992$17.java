/*
 * Fallback track info: closes dialog 3 and shows dialog 2 with only the item's title and
 * description, blanking artist, album, year and the shoutcast field, then logs the error variant.
 */
package com.mivorio.dev396765.app378077;

	final class Radio68992$17
		implements Runnable
	{

		final AudioItem item;
		final Radio68992 radio;

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			radio.resetTrackInfoDialog();
			radio.prepareTrackInfoDialog();
			radio.trackTitle = item.title;
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			radio.refreshTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}

		Radio68992$17(Radio68992 radio1, AudioItem audioitem)
		{
			radio = radio1;
			item = audioitem;
		}
	}
