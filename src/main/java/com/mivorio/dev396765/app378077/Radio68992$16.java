/*
 * Once metadata arrives, closes dialog 3, fills the Radio68992 track fields from the item and the
 * metadata, refreshes the views, shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app378077;

	final class Radio68992$16
		implements MetadataCallback
	{

		final AudioItem item;
		final Radio68992 radio;

		@Override
		public final void onMetadata(TrackMetadata trackmetadata)
		{
			radio.removeDialog(3);
			radio.resetTrackInfoDialog();
			radio.trackTitle = item.title;
			// Null metadata clears artist, album and year to empty strings, so values from a track
			// shown earlier do not carry over.
			if (trackmetadata != null)
			{
				radio.trackArtist = trackmetadata.artist;
				radio.trackAlbum = trackmetadata.album;
				radio.trackYear = trackmetadata.year;
			} else
			{
				radio.trackArtist = "";
				radio.trackAlbum = "";
				radio.trackYear = "";
			}
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			radio.refreshTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
		}

		Radio68992$16(Radio68992 radio1, AudioItem audioitem)
		{
			radio = radio1;
			item = audioitem;
		}
	}
