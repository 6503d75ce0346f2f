/*
 * Shows the track-info dialog for an item using only its title and description when its metadata
 * could not be read, leaving artist, album, year and stream fields blank. Unlike the metadata
 * callback, it prepares the dialog before filling the fields, and it logs a separate analytics
 * label.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio69007 owner;
final AudioItem item;
	
	TrackInfoErrorRunnable(final Radio69007 pre, final AudioItem preitem) {
		owner = pre;
item = preitem;
	}

	@Override
	public final void run()
    {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.prepareTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoView();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
