/*
 * Forwards loaded stream metadata to Radio68934.showTrackInfo and, on error reasons -3 and -1
 * only, stores the raw error data in lastBadHtml; every other reason is ignored.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
    final Radio68934 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio68934 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata2) {
        radio.showTrackInfo(item, metadata2);
    }

    @Override
    public final void onLoadError(String data, int errorReason) {
        switch(errorReason) {
            default: {
                break;
            }
            // Both codes keep the returned data on the activity; the default branch drops it.
            case -3: 
            case -1: {
                radio.lastBadHtml = data;
                break;
            }
        }
    }
}
