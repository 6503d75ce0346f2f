/*
 * Fills the owner's track info from media metadata for one item after closing dialog 3: the title
 * and location come from the item, and artist, album and genre come from the metadata. It then
 * refreshes the views, marks the info as available, prepares and shows dialog 2, and records an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

final class TrackMetadataCallback implements MetadataCallback
{
    final Radio68938 owner;
    final AudioItem item;
    
    TrackMetadataCallback(Radio68938 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Radio68938.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and genre as empty strings rather than null.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoGenre = metadata.genre;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        // Views are refreshed before prepareTrackInfoDialog here, the reverse of the order in
        // TrackInfoErrorRunnable.
        Radio68938.refreshTrackInfoViews(owner);
        owner.trackInfoAvailable = true;
        Radio68938.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
