/*
 * Callback that fills the activity's track-info fields once metadata for one audio item arrives.
 * Title and description come from the item and artist, album and year from the metadata. It then
 * marks track info as showing, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class MetadataCallbackImpl implements MetadataCallback {
final Radio86831 this$0;
final AudioItem val$item;

	MetadataCallbackImpl(Radio86831 radio86831, AudioItem audioitem)
	{
		this$0 = radio86831;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		this$0.removeDialog(3);
		Radio86831.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio86831.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio86831.access$5400(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
