/*
 * When metadata arrives for the captured item, it fills the activity's track-info fields, closes
 * dialog 3 and shows dialog 2, logging the event as MediaMetadata.
 */
package com.mivorio.dev396765.app378077;

final class Radio68954$16 implements MetadataCallback {

    final Radio68954 activity;

    final AudioItem item;

    Radio68954$16(Radio68954 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        Radio68954.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year left blank; title and
        // description always come from the item, never from the metadata.
        if(trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio68954.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Called after the fields and views are updated, while the Runnable variant calls it
        // before setting them.
        Radio68954.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        return;
    }
}
