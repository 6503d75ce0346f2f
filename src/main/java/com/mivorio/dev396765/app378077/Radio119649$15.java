/*
 * Receives the result of a stream info lookup for one audio item: on success the item is played
 * with the loaded track metadata, and on failure error codes -1 and -3 keep the returned HTML in
 * the radio's lastBadHtml while 0 and -2 change nothing.
 */
package com.mivorio.dev396765.app378077;

final class Radio119649$15 implements StreamInfoTask.LoadListener {
    @Override
    public final void onInfoLoaded(TrackMetadata2 trackInfo) {
        radio.playSong(item, trackInfo);
    }

    @Override
    public final void onLoadFailed(String html, int error) {
        switch (error) {
            case 0:
                break;
            case -1:
                radio.lastBadHtml = html;
                break;
            case -2:
                break;
            case -3:
                radio.lastBadHtml = html;
                break;
        }
    }

    final Radio119649 radio;
    final AudioItem item;

    Radio119649$15(final Radio119649 radioOuter, final AudioItem itemInner) {
        radio = radioOuter;
        item = itemInner;
    }
}
