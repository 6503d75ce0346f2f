/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking the
 * other fields, and logs the event under an error label. Unlike the metadata path,
 * prepareTrackInfoDialog runs before the fields are filled.
 */
package com.mivorio.dev396765.app378077;

final class Radio68988$17
implements Runnable
{
	final Radio68988 radio;
	final AudioItem item;
	Radio68988$17(Radio68988 radio, AudioItem item)
	{
		this.radio=radio;
		this.item=item;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio68988.clearTrackInfo(this.radio);
		Radio68988.prepareTrackInfoDialog(this.radio);
		this.radio.trackInfoTitle=this.item.title;
		this.radio.trackInfoArtist="";
		this.radio.trackInfoAlbum="";
		this.radio.trackInfoYear="";
		this.radio.trackInfoShoutcast="";
		this.radio.trackInfoDescription=this.item.description;
		Radio68988.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo=true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio","Show Track Info","Error (AssetFileDescriptor)");
	}
}
