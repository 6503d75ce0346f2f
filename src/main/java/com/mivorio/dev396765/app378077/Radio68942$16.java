/*
 * Fills Radio68942's track-info fields from the media metadata of one item, then shows dialog 2
 * and logs an analytics event. Title and description come from the item every time. Null metadata
 * blanks artist, album and year, and the shoutcast field is always blanked. Dialog 3 is removed
 * and the refresh progress hidden before the fields are set.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Radio68942 radio;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Radio68942 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
        Radio68942.hideRefreshProgress(radio);
        radio.trackInfoTitle = item.title;
        	if (metadata != null) {
	            radio.trackInfoArtist = metadata.artist;
	            radio.trackInfoAlbum = metadata.album;
	            radio.trackInfoYear = metadata.year;
        	} else {
        		radio.trackInfoArtist = "";
	            radio.trackInfoAlbum = "";
	            radio.trackInfoYear = "";
        	}
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio68942.resetTrackInfoFields(radio);
            radio.showingTrackInfo = true;
			Radio68942.updateTrackInfoVisibility(radio);
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
