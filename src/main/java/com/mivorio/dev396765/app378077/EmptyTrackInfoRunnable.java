/*
 * Shows the track-info dialog for an item with no readable metadata: title and description come
 * from the item, the other fields are blanked, and the analytics event records the
 * AssetFileDescriptor error path.
 */
package com.mivorio.dev396765.app378077;

final class EmptyTrackInfoRunnable implements Runnable {

    final Radio69017 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio69017 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void run() {
	radio.removeDialog(3);
	Radio69017.clearTrackInfoViews(radio);
	Radio69017.updateTrackInfoLayout(radio);
	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	Radio69017.prepareTrackInfo(radio);
	radio.showingTrackInfo = true;
	radio.showDialog(2);
	Analytics
		.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
