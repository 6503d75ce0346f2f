/*
 * Fallback that shows track info for one item without metadata: title and description come from
 * the item, every other track info field is blanked, then dialog 2 is shown and an analytics event
 * logged with its own label.
 */
package com.mivorio.dev396765.app378077;

final class Radio69000$17 implements Runnable {
    final Radio69000 outer;
    final AudioItem item;

    Radio69000$17(Radio69000 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio69000.access$5200(outer);
        Radio69000.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio69000.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
