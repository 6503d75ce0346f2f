/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast fields. It first pauses for track info and removes dialog 3, then logs the
 * event as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68998$17 implements Runnable { 

	final Radio68998 outer;
	final AudioItem item;
	Radio68998$17(Radio68998 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoFields();
		outer.pauseForTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
