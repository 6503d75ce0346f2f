/*
 * Shows track info for an item whose metadata could not be read, using only its title and
 * description, then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app378077;

final class ErrorTrackInfoRunnable implements Runnable {
final Radio68940 radio;
final AudioItem item;
ErrorTrackInfoRunnable(Radio68940 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
}
@Override
public final void run() {
	radio.removeDialog(3);
	radio.closeTrackInfoMediaMetadataRetriever();
	radio.updateAndroidSharingProviders();
	radio.trackInfoTitle = item.title;
	// Blanked so values from a previously shown track do not remain.
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.updateTrackInfoText();
	radio.showingTrackInfo = true;
	radio.showDialog(2);
	Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
