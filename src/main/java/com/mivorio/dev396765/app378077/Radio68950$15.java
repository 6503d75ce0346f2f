/*
 * Listener that hands loaded stream metadata to the radio object and, for two error codes, keeps
 * the returned html.
 */
package com.mivorio.dev396765.app378077;

final class Radio68950$15 implements StreamInfoTask.LoadListener {
    final Radio68950 radio;
    final AudioItem item;

    Radio68950$15(Radio68950 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        radio.handleTrackMetadata2(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the html; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // Keep the html that came back for later inspection
                this.radio.lastBadTrackInfoHtml = html;
                break;
        }
    }

}
