/*
 * Fallback for an item whose track details can't be read: it closes dialog 3 and fills the owner's
 * track info with only the item's title and location, leaving artist, album, genre and comment
 * empty. It then refreshes the views, marks the info as available, shows dialog 2 and records an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio68938 owner;
    final AudioItem item;
    
    TrackInfoErrorRunnable(Radio68938 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio68938.clearTrackInfo(this.owner);
        Radio68938.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.location;
        Radio68938.refreshTrackInfoViews(this.owner);
        this.owner.trackInfoAvailable = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
