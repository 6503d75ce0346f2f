/*
 * Fills the track-info fields of Radio68988 from a TrackMetadata result for one AudioItem, then
 * shows dialog 2 after removing dialog 3. Title and description always come from the item. A null
 * result blanks artist, album and year, and the Shoutcast field is always blanked.
 */
package com.mivorio.dev396765.app378077;

final class Radio68988$16
implements MetadataCallback
{
	final Radio68988 radio;
	final AudioItem item;
	Radio68988$16(Radio68988 radio, AudioItem item)
	{
		this.radio=radio;
		this.item=item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.radio.removeDialog(3);
		Radio68988.clearTrackInfo(this.radio);
		this.radio.trackInfoTitle=this.item.title;
		if (metadata!=null)
		{
			this.radio.trackInfoArtist=metadata.artist;
			this.radio.trackInfoAlbum=metadata.album;
			this.radio.trackInfoYear=metadata.year;
		}
		else
		{
			this.radio.trackInfoArtist="";
			this.radio.trackInfoAlbum="";
			this.radio.trackInfoYear="";
		}
		this.radio.trackInfoShoutcast="";
		this.radio.trackInfoDescription=this.item.description;
		// Views are updated and the flag set before the dialog is prepared and shown.
		Radio68988.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo=true;
		Radio68988.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio","Show Track Info","MediaMetadata");
	}
}
