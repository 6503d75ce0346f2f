/*
 * Shows the track-info dialog with only the item's title and description when fuller details can't
 * be had, blanking artist, album, year and shoutcast so an earlier track's values don't linger.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorRunnable
    implements Runnable
  {
	final Radio69001 owner;
    final AudioItem item; 
    
    TrackInfoErrorRunnable(Radio69001 owner, AudioItem audioItem)
    {
      this.owner = owner;
      item = audioItem;
    }

    public final void run()
    {
      owner.removeDialog(3);
      Radio69001.stopTrackInfoLoading(owner);
      Radio69001.prepareTrackInfoDialog(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Radio69001.updateTrackInfoFields(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
  }
