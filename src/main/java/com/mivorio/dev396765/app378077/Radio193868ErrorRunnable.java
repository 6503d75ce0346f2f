package com.mivorio.dev396765.app378077;

final class Radio193868ErrorRunnable
        implements Runnable
{
    final Radio193868 this$0;
    final AudioItem val$item;

    Radio193868ErrorRunnable(Radio193868 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Fallback when metadata can't be read: only the item's own title and description are
        // shown, and every other field is cleared so nothing from a previous track remains.
        this$0.removeDialog(3);
        this$0.trackLoader = null;
        this$0.trackInfoItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
