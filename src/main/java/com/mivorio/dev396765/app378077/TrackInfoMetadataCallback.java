/*
 * Handles a metadata result for one audio item by releasing the track info loader, copying title,
 * description and any artist, album and year into the radio's fields, then formatting them and
 * showing dialog 2.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback
	implements
		MetadataCallback 
{
	final Radio119647 radio;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Radio119647 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Close the dialog shown while waiting
		radio.removeDialog(3);

		// Clean up, if appropriate
		radio.releaseTrackInfoLoader();
		
		// Store all found metadata
		radio.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
			
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.formatTrackInfo();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoDialog();

		// Show track info dialog immediately
		radio.showDialog(2);

		Analytics.trackEvent("Radio",
						"Show Track Info",
						"MediaMetadata");
	}
}
