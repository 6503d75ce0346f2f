/*
 * Listens for stream info results for one item: loaded metadata goes to the outer object with that
 * item, and for result codes -1 or -3 the raw result text is kept in outer.lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio69000$15 implements StreamInfoTask.LoadListener {
    final Radio69000 outer;
    final AudioItem item;

    Radio69000$15(Radio69000 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 metadata2) {
        Radio69000.access$3100(outer, item, metadata2);
    }

    @Override
    public final void onLoadResult(String rawResult, int result) {
        if (result == -1 || result == -3) {
            outer.lastBadHtml = rawResult;
        }
    }
}
