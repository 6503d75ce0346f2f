/*
 * Fills the outer activity's track-info fields from one audio item plus any returned metadata,
 * then replaces dialog 3 with dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app378077;

final class Radio68998$16 implements MetadataCallback {

	final Radio68998 outer;
	final AudioItem item;
	Radio68998$16(Radio68998 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata artistMetadata) {
		outer.removeDialog(3);
		outer.clearTrackInfoFields();
		outer.trackInfoTitle = item.title;
		if (artistMetadata!=null) {
			outer.trackInfoArtist = artistMetadata.artist;
			outer.trackInfoAlbum = artistMetadata.album;
			outer.trackInfoYear = artistMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";			
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		// Playback is paused before dialog 2 is shown.
		outer.pauseForTrackInfo();
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
