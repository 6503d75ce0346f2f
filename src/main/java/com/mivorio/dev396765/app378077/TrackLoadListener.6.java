/*
 * Result listener that passes a loaded track, together with the AudioItem it was created for, to
 * the owner's showTrackInfo, and stores the raw response text for two response codes.
 */
package com.mivorio.dev396765.app378077;

final class TrackLoadListener implements TrackLoader.ResultListener {
    final Radio69012 owner;
    final AudioItem item;

    TrackLoadListener(Radio69012 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onResponse(String html, int responseCode) {

        // Keep the raw response only for these two codes

        if (responseCode == -3 || responseCode == -1) {

            // Any other code leaves lastBadHtml unchanged, so an earlier value stays in place.
            owner.lastBadHtml = html;
        }
    }

}
