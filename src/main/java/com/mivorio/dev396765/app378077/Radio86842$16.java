/*
 * Callback that fills the radio's track info fields from one AudioItem and its metadata, then
 * removes dialog 3 and shows dialog 2. The title and description always come from the item, while
 * artist, album and year come from the metadata, or become empty strings when it is null. It also
 * sends an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class Radio86842$16 implements MetadataCallback
{
	final Radio86842 radio;
	final AudioItem item;
	
	Radio86842$16(Radio86842 paramRadio86842, AudioItem paramAudioItem)
	{
        super();
		radio = paramRadio86842;
		item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
        radio.removeDialog(3);
        Radio86842.access$5200(radio);
	
		radio.trackInfoTitle = item.title;
        if (null != metadata)
        {
		radio.trackInfoArtist = metadata.artist;
		radio.trackInfoAlbum= metadata.album;
		radio.trackInfoYear = metadata.year;
        }
        else
        {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum= "";
    		radio.trackInfoYear = "";
        }
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

        // access$5000 runs only after every field is filled, and showingTrackInfo is set before
        // access$5400 and showDialog.
        Radio86842.access$5000(radio);	
		radio.showingTrackInfo = true;
        Radio86842.access$5400(radio);	
		
		radio.showDialog(2);
		
		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
