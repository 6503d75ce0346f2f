/*
 * Shows the track info dialog for one AudioItem with only its title and description and every
 * other field blank, after removing dialog 3, and logs an analytics event that names the error
 * path.
 */
package com.mivorio.dev396765.app378077;

final class Radio193862$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio193862$17(Radio193862 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio193862 radio;
    final AudioItem item;
}
