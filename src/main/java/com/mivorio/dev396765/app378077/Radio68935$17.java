/*
 * Shows track info from the AudioItem's title and description alone, blanking every other field,
 * then shows dialog 2 and logs the event under an error label.
 */
package com.mivorio.dev396765.app378077;

final class Radio68935$17 implements Runnable {

    Radio68935$17(Radio68935 radio68935, AudioItem item) {
        this.owner = radio68935;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio68935.access$5200(owner);
        // Unlike the metadata callback, this calls access$5400 before the track fields are set.
        Radio68935.access$5400(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio68935.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio68935 owner;
    final AudioItem item;
}
