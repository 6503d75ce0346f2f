/*
 * Fills the track-info fields with only the item's title and description, leaving artist, album,
 * year and shoutcast empty, then shows dialog 2 and records an analytics event labelled as an
 * error.
 */
package com.mivorio.dev396765.app378077;

/** Anonymous class of Radio193864 */
final class Radio193864$17 implements Runnable {
	final Radio193864 radio;
	final AudioItem item;

	Radio193864$17(Radio193864 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio193864.access$5200(radio);
		// Unlike the MetadataCallback in Radio193864$16, access$5400 runs here before the fields
		// are filled rather than after showingTrackInfo is set.
		Radio193864.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio193864.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
