/*
 * Shows the track-info dialog with only the captured item's title and description, all other
 * fields blank, and logs it as an asset-descriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68930$17
		implements Runnable
{
	final Radio68930 radio;
	final AudioItem item;

	Radio68930$17( Radio68930 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
	    radio.removeDialog(3);
	    radio.clearTrackInfoFields();
	    // Unlike the metadata callback, preparation here runs before the fields are set.
	    radio.prepareTrackInfoDialog();
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoLayout();
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
