/*
 * Runnable for track info with no metadata: it removes dialog 3 and fills the radio's track info
 * with the item's title and description and empty artist, album and year. It then shows dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86842$17 implements Runnable
{
	final Radio86842 radio;
	final AudioItem item;
	
	Radio86842$17(Radio86842 paramRadio86842, AudioItem paramAudioItem)
	{
        super();
		radio = paramRadio86842;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
        radio.removeDialog(3);
        Radio86842.access$5200(radio);	
		
        // Unlike the metadata callback, access$5400 runs here before the fields are set and before
        // showingTrackInfo becomes true.
        Radio86842.access$5400(radio);	
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum= "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

        Radio86842.access$5000(radio);	
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
