/*
 * Passes the result of a stream-info load for one AudioItem back to Radio68935: loaded metadata
 * goes to access$3100 together with the item, and an error message is stored in lastError only for
 * codes -3 and -1.
 */
package com.mivorio.dev396765.app378077;

final class Radio68935$15 implements StreamInfoTask.LoadListener {

    Radio68935$15(Radio68935 radio68935, AudioItem item) {
        this.owner = radio68935;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackmetadata) {
        Radio68935.access$3100(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            owner.lastError = s;
    }

    final Radio68935 owner;
    final AudioItem item;
}
