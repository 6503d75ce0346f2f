/*
 * Closes dialog 3 and opens dialog 2 with track info built only from the item's title and
 * description, blanks every other field, and logs an analytics event for the error case.
 */
package com.mivorio.dev396765.app378077;

final class Radio193868ErrorRunnable
        implements Runnable
{
    final Radio193868 radio;
    final AudioItem item;

    Radio193868ErrorRunnable(Radio193868 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Both references are cleared, as in the metadata path, before the info dialog opens.
        radio.trackLoader = null;
        radio.trackInfoItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
