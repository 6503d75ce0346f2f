/*
 * Runnable that shows the track info dialog for one audio item using only its title and
 * description, blanking the other fields. It removes dialog 3 and cancels the timeout task first,
 * then shows dialog 2 and logs an error-tagged analytics event.
 */
package com.mivorio.dev396765.app378077;

final class ErrorTrackInfoTask
        implements Runnable
{

    final Radio193866 radio;
    final AudioItem item;

    ErrorTrackInfoTask(Radio193866 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTimeoutTask();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // The radio's fields are shared between lookups, so these are reset to keep an earlier
        // track's values out of the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.adjustTrackInfoDescription();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
