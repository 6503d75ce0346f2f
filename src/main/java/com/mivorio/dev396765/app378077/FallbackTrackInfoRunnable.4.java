/*
 * When run, closes dialog 3 and fills the Radio68996 track-info fields from the AudioItem alone,
 * with artist, album, year and shoutcast blank. It then sets showingTrackInfo, opens dialog 2 and
 * logs an analytics event tagged as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app378077;

final class FallbackTrackInfoRunnable
    implements Runnable
{
    private final AudioItem trackItem;
    final Radio68996 outer;

    FallbackTrackInfoRunnable(Radio68996 radio, AudioItem audioitem)
    {
        outer = radio;
        trackItem = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio68996.access$5200(outer);
        Radio68996.access$5400(outer);
        outer.trackInfoTitle = trackItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;
        Radio68996.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
