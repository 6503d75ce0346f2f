package com.mivorio.dev396765.app378077;

final class Radio69008$17 implements Runnable {
	
	final Radio69008 radio;
	final AudioItem item;
	
	Radio69008$17(Radio69008 radio69008de, AudioItem item) {
		radio = radio69008de;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();								
		// Here the dialog is prepared before its fields are filled. The metadata callback prepares
		// it after updateTrackInfoViews.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;		
		radio.trackInfoArtist = "";	
		radio.trackInfoAlbum = "";	
		radio.trackInfoYear = "";		
		radio.trackInfoShoutcast = "";	// No ShoutCast issue.
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
