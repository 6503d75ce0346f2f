/*
 * Runnable that closes dialog 3 and then fills the activity's track-info fields from one audio
 * item: its title and description, with artist, album, year and shoutcast text blanked. It then
 * marks track info as showing, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class ErrorRecoveryRunnable implements Runnable {
final Radio86831 this$0;
final AudioItem val$item;

	ErrorRecoveryRunnable(Radio86831 radio86831, AudioItem audioitem)
	{
		this$0 = radio86831;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio86831.access$5200(this$0);
		Radio86831.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		// No metadata exists on this path, so these fields are blanked rather than left holding
		// values from an earlier track.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio86831.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
