package com.mivorio.dev396765.app378077;

/**
 * Fallback that still opens dialog 2, showing only the item's title and description with all other
 * fields empty.
 */
final class TrackInfoFailureRunnable
	implements
		Runnable 
{
	final Radio119647 radio;
	final AudioItem item;
	
	TrackInfoFailureRunnable(Radio119647 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Close the dialog shown while waiting
		radio.removeDialog(3);

		// Clean up, if appropriate
		radio.releaseTrackInfoLoader();
		radio.updateTrackInfoDialog();
		
		// Store all known metadata
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Show track info dialog immediately
		radio.formatTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		Analytics.trackEvent("Radio",
						"Show Track Info",
						"Error (AssetFileDescriptor)");
	}
}
