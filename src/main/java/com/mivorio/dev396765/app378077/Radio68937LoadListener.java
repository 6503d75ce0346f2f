package com.mivorio.dev396765.app378077;

final class Radio68937LoadListener implements StreamInfoTask.LoadListener {
    final Radio68937	radio;
    final AudioItem			item;
    
    Radio68937LoadListener(Radio68937 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int response) {
        // Only response codes -3 and -1 store the message. Other codes leave lastBadTrackInfoHtml
        // unchanged.
        switch(response) {
            case -3:
            case -1:
                /*
                 * Only these two response codes are remembered.
                 */
                radio.lastBadTrackInfoHtml = message;
                break;
        }
    }
}
