/*
 * Shows the track info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and Shoutcast blank. It logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class Radio68952$17 implements Runnable
{
    final Radio68952 this$0;
    final AudioItem val$item;
    
    Radio68952$17(final Radio68952 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio68952.resetTrackInfoViews(this.this$0);
        // Unlike the metadata path, the refresh here runs before the fields are set;
        // updateTrackInfoViews then pushes the new values.
        Radio68952.refreshTrackInfoViews(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio68952.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
