/*
 * Listener for a StreamInfoTask run for one AudioItem: stream info goes with the item to
 * Radio68958.access$3100, and the text sent with status -3 or -1 is kept in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio68958$15 implements StreamInfoTask.LoadListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Radio68958 radio;

    Radio68958$15(Radio68958 radio68958, AudioItem audioItem) {
        radio = radio68958;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        com.mivorio.dev396765.app378077.Radio68958.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onStatus(String s, int status) {
        // Every other status code is ignored.
        switch (status) {
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
        }
    }
}
