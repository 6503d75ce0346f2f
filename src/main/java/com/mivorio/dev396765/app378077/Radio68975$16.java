package com.mivorio.dev396765.app378077;

final class Radio68975$16 implements MetadataCallback {
	final Radio68975 this$0;
	final AudioItem val$item;

	Radio68975$16(Radio68975 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata trackMetadata) {
		// Title and description always come from the item. Artist, album and year fall back to
		// empty strings when there is no metadata, and the shoutcast field is always cleared.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (trackMetadata != null) {
			this$0.trackInfoArtist = trackMetadata.artist;
			this$0.trackInfoAlbum = trackMetadata.album;
			this$0.trackInfoYear = trackMetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The fields must be set before the dialog is prepared and shown.
		this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
