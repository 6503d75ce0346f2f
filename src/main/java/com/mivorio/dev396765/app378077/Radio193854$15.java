/*
 * Receives the track-info result for one AudioItem: success passes the metadata and item to
 * Radio193854.access$3100, and some failures keep the response on the radio.
 */
package com.mivorio.dev396765.app378077;

final class Radio193854$15 implements TrackInfoLoader.LoadListener {
    final Radio193854 radio;
    final AudioItem item;

    Radio193854$15(Radio193854 radio193854, AudioItem audioitem) {
        super();
        radio = radio193854;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackmetadata2) {
        Radio193854.access$3100(radio, item, trackmetadata2);
    }

    @Override
    public final void onError(String response, int code) {
        // the response is only kept for error codes -3 and -1
        if (code != -3 && code != -1) {
            // Other codes leave lastBadTrackInfoHtml as it was.
            return;
        }
        radio.lastBadTrackInfoHtml = response;
    }
}
