/*
 * Shows the track-info dialog with only the AudioItem's title and description, blanking artist,
 * album, genre and comment, and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68976$17 implements Runnable {
	Radio68976$17(Radio68976 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.val$audioItem = audioItem;
	}

	final Radio68976 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio68976.clearTrackInfoFields(this.this$0);
		// Unlike the metadata callback, this path prepares the dialog before the fields are
		// filled.
		Radio68976.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoGenre = "";
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Radio68976.refreshTrackInfoViews(this.this$0);
		this.this$0.trackInfoDialogShown = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
