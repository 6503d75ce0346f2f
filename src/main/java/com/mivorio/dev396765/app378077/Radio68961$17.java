/*
 * Fallback that shows dialog 2 with only the item's title and description, clears the other
 * track-info fields and logs an asset file descriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68961$17 implements Runnable {
    final Radio68961 owner;
    final AudioItem item;

    Radio68961$17(Radio68961 radio, AudioItem audioItem) {
        super();
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio68961.access$5200(owner);
        // Here access$5400 runs before the fields are filled, unlike the metadata path, which
        // calls it after setting showingTrackInfo.
        Radio68961.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio68961.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
