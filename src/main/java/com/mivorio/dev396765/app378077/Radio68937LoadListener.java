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
        // Only response codes ERROR_HTTP and ERROR_BAD_HTML store the message. Other codes leave lastBadTrackInfoHtml
        // unchanged.
        switch(response) {
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_BAD_HTML:
                /*
                 * Only these two response codes are remembered.
                 */
                radio.lastBadTrackInfoHtml = message;
                break;
        }
    }
}
