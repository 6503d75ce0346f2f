/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, sets the artist,
 * album, year and Shoutcast fields to empty strings, shows dialog 2 and sends an analytics event
 * labelled as an error.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorHandler implements Runnable {
    final Radio69012 owner;
    final AudioItem item;

    TrackInfoErrorHandler(Radio69012 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        // Clear out old data

        owner.clearTrackInfo();

        // Prepared before the fields are set and filled, whereas TrackInfoShower prepares after
        // filling.
        owner.prepareTrackInfoDialog();

        // Only the information from the playlist item is available here

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.fillTrackInfo();

        // Show the dialog

        owner.showingTrackInfo = true;

        owner.showDialog(2);

        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
