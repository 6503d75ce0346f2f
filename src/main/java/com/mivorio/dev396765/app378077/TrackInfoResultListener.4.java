/*
 * Gives the activity loaded stream track info for an item; on an error, stores the message on the
 * activity only for codes -3 and -1, dropping all other errors.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoResultListener implements StreamInfoTask.LoadListener {
    final Radio68955 activity;
    final AudioItem item;

    TrackInfoResultListener(final Radio68955 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackMetadata2 info) {
        this.activity.showStreamTrackInfo(this.item, info);
    }

    @Override
    public final void onInfoError(final String message, final int code) {
        // Only these result codes keep their message
        if (code == -3
                || code == -1) {
            this.activity.streamInfoError = message;
        }
    }
}// StreamInfoTask.LoadListener
