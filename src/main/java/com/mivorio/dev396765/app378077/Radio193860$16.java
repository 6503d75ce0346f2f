/*
 * Fills Radio193860's track-info fields for one audio item once metadata arrives, then shows
 * dialog 2. Dialog 3 is removed and progress is hidden first, and getTrackInfo runs before
 * showingTrackInfo is set and the dialog opens.
 */
package com.mivorio.dev396765.app378077;

final class Radio193860$16 implements MetadataCallback {
			private final Radio193860 radio;
			private final AudioItem item;

			Radio193860$16(Radio193860 radio, AudioItem audioitem) {
				this.radio = radio;
				item = audioitem;
			}

			@Override
			public final void onMetadata(TrackMetadata trackmetadata) {
				radio.removeDialog(3);
				radio.hideProgress();
				radio.trackInfoTitle = item.title;
				// Title and description always come from the item; a null metadata object blanks
				// artist, album and year instead of leaving earlier values.
				if (trackmetadata != null) {
					radio.trackInfoArtist = trackmetadata.artist;
					radio.trackInfoAlbum = trackmetadata.album;
					radio.trackInfoYear = trackmetadata.year;
				} else {
					radio.trackInfoArtist = "";
					radio.trackInfoAlbum = "";
					radio.trackInfoYear = "";
				}
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.getTrackInfo();
				radio.showingTrackInfo = true;
				radio.considerShowingAds();
				radio.showDialog(2);
				Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
			}
}
