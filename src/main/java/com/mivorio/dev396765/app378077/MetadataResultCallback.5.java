/*
 * Fills the owning Radio69007's track-info fields once metadata for an audio item arrives, then
 * replaces dialog 3 with dialog 2 and logs an analytics event. Title and description always come
 * from the AudioItem. Artist, album and year come from the metadata, or are blank strings when it
 * is null.
 */
package com.mivorio.dev396765.app378077;

final class MetadataResultCallback implements MetadataCallback {
	final Radio69007 owner;
final AudioItem item;
	
	MetadataResultCallback(final Radio69007 pre, final AudioItem preitem) {
		owner = pre;
item = preitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		onMetadataLoaded(trackMetadata);
	}

	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      TrackMetadata localTrackMetadata = trackMetadata;
      owner.trackInfoTitle = item.title;
      if (localTrackMetadata != null)
      {
        owner.trackInfoArtist = localTrackMetadata.artist;
        owner.trackInfoAlbum = localTrackMetadata.album;
        owner.trackInfoYear = localTrackMetadata.year;
      }
      else
      {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      // Metadata results carry no stream info, so this field is always blank on this path.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoView();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }}
