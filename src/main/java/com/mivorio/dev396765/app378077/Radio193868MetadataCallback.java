package com.mivorio.dev396765.app378077;

final class Radio193868MetadataCallback
        implements MetadataCallback
{
    final Radio193868 this$0;
    final AudioItem val$item;

    Radio193868MetadataCallback(Radio193868 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Same closing steps as the error path in Radio193868ErrorRunnable, but artist, album and year come
        // from the metadata.
        this$0.removeDialog(3);
        this$0.trackLoader = null;
        this$0.trackTitle = val$item.title;
        // Null metadata still opens the dialog, with these fields blanked so values from an
        // earlier track don't show.
        if (metadata != null)
        {
            this$0.trackArtist = metadata.artist;
            this$0.trackAlbum = metadata.album;
            this$0.trackYear = metadata.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
