/*
 * Closes dialog 3, fills the track info fields from the remembered item's title and description
 * alone, with artist, album, year and shoutcast left blank, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev396765.app378077;

// Shows the basic track info when the asset could not be read
final class Radio69005$17 implements Runnable
{
    final Radio69005 outer;
    final AudioItem item;

    Radio69005$17(final Radio69005 radio69005, final AudioItem audioitem)
    {
        outer = radio69005;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        // The fields are assigned only after clearTrackInfo, so its reset cannot erase the title
        // and description set here.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");        
    }
} // Radio69005$17
