/*
 * Fills the track-info fields from a TrackMetadata result and shows the dialog; a null result
 * blanks artist, album and year instead of keeping the previous track's values, and shoutcast is
 * always cleared.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback
    implements MetadataCallback
  {
	final Radio69001 owner;
    final AudioItem item; 
    
    TrackInfoMetadataCallback(Radio69001 owner, AudioItem audioItem)
    {
      this.owner = owner;
      item = audioItem;
    }

	public final void onMetadata(TrackMetadata trackMetadata)
    {
      owner.removeDialog(3);
      Radio69001.stopTrackInfoLoading(owner);
      owner.trackInfoTitle = item.title;
      if (trackMetadata != null)
      {
        owner.trackInfoArtist = trackMetadata.artist;
        owner.trackInfoAlbum = trackMetadata.album;
        owner.trackInfoYear = trackMetadata.year;
      }
      else
      {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Radio69001.updateTrackInfoFields(owner);
      owner.showingTrackInfo = true;
      // Here the dialog is prepared after the fields are filled, the reverse of
      // TrackInfoErrorRunnable's order.
      Radio69001.prepareTrackInfoDialog(owner);
      owner.showDialog(2);
      Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }
  }
