/*
 * Listener for one AudioItem's metadata load: on success it passes the item and metadata to
 * Radio68949.access$3100, and for error codes -3 and -1 it stores the error text in the radio's
 * lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio68949$15
    implements MetadataLoader.LoadListener {

    Radio68949$15(Radio68949 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackmetadata2) {
        Radio68949.access$3100(radio, item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final AudioItem item;
    final Radio68949 radio;
}
