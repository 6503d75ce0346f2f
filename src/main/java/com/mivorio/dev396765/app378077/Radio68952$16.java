/*
 * Fills the Radio68952 track info fields from media metadata for one AudioItem and shows the track
 * info dialog. Title and description come from the item, while artist, album and year come from
 * the metadata or are empty strings when it is null. The Shoutcast field is cleared each time.
 */
package com.mivorio.dev396765.app378077;

final class Radio68952$16 implements MetadataCallback
{
    final Radio68952 this$0;
    final AudioItem val$item;
    
    Radio68952$16(final Radio68952 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed and the views reset first, so values from an earlier track do not
        // remain when dialog 2 opens.
        this.this$0.removeDialog(3);
        Radio68952.resetTrackInfoViews(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The new fields are pushed to the views and showingTrackInfo is set before the refresh,
        // so the refresh sees the dialog as showing.
        Radio68952.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio68952.refreshTrackInfoViews(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
