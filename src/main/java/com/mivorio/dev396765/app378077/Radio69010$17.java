/*
 * Fallback that shows track info built only from the item's title and description, with every
 * other field empty, after removing dialog 3; the analytics label marks it as the error path.
 */
package com.mivorio.dev396765.app378077;

final class Radio69010$17 implements Runnable {
    final Radio69010 outer;
    final AudioItem item;

    Radio69010$17(Radio69010 radio, AudioItem audioItem) { outer = radio; item = audioItem; } 

    @Override public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.updateTrackInfoDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The display is refreshed once after clearing and again here after the new field values
        // are set.
        outer.updateTrackInfoDisplay();
        outer.prepareTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
