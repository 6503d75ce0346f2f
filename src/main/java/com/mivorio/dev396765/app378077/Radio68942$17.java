/*
 * Shows dialog 2 on the activity with only the item's title and description when reading track
 * metadata from the asset file failed. It blanks artist, album, year and shoutcast, removes dialog
 * 3 first, and logs an analytics event naming that error.
 */
package com.mivorio.dev396765.app378077;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Radio68942 radio;
	final AudioItem item;
	
	ShowTrackInfoErrorRunnable(Radio68942 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
    	Radio68942.hideRefreshProgress(radio);
    	Radio68942.updateTrackInfoVisibility(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio68942.resetTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
