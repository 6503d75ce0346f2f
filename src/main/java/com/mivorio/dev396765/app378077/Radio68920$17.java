/*
 * Fallback that shows basic track info for one audio item when the lookup fails: only the item's
 * title and description are filled, and all metadata fields are blank. Unlike the metadata
 * callback, it refreshes the refresh item before showingTrackInfo is set, and it logs an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68920$17 implements Runnable {
    final Radio68920 owner;
    final AudioItem item;

    Radio68920$17(Radio68920 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateRefreshItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
