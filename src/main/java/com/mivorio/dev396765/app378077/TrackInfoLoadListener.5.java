/*
 * Passes a stream-info result to the owner: a successful load shows the item's track info, and
 * statuses -1 or 0xfffffffd (-3 as an int) store the HTML in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {

    private final Radio68923 owner;
    private final AudioItem item;

    TrackInfoLoadListener(Radio68923 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onStatus(String html, int status) {
        if (status == 0xfffffffd || status == -1) {
            owner.lastBadHtml = html;
        }
    }

}
