/*
 * Handles metadata for one AudioItem: it removes dialog 3, resets and refills the Radio68976
 * track-info fields, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68976$16 implements MetadataCallback {
	Radio68976$16(Radio68976 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.val$audioItem = audioItem;
	}

	final Radio68976 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		Radio68976.clearTrackInfoFields(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// Title and description come from the AudioItem either way; artist, album and genre come
		// from the metadata, or are blank when it is null.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoGenre = metadata.genre;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoGenre = "";
		}

		// The comment field is blank on this path whatever the metadata holds.
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Radio68976.refreshTrackInfoViews(this.this$0);
		this.this$0.trackInfoDialogShown = true;
		Radio68976.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
