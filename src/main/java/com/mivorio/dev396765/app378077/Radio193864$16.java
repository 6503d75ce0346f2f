/*
 * Fills the radio's track-info fields from the item and the returned metadata, using empty artist,
 * album and year when metadata is null, then marks track info as showing, opens dialog 2 and
 * records an analytics event.
 */
package com.mivorio.dev396765.app378077;

/** Anonymous class of Radio193864 */
final class Radio193864$16 implements MetadataCallback {
	final Radio193864 radio;
	final AudioItem item;

	Radio193864$16(Radio193864 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
		radio.removeDialog(3);
		Radio193864.access$5200(radio);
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
		Radio193864.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio193864.access$5400(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
