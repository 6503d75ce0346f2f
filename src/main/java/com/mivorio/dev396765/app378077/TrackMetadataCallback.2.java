package com.mivorio.dev396765.app378077;

final class TrackMetadataCallback implements MetadataCallback {
	private final Radio68925 activity;
	private final AudioItem audioItem;

	TrackMetadataCallback(Radio68925 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never displayed together.
		activity.removeDialog(3);
		Radio68925.resetTrackInfo(activity);
		activity.trackInfoTitle = audioItem.title;
		// Null metadata leaves artist, album and year empty, while title and description still
		// come from the audio item.
		if (trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Radio68925.updateTrackInfoView(activity);
		// Set before the dialog is prepared and shown.
		activity.showingTrackInfo = true;
		Radio68925.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
