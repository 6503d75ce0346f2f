package com.mivorio.dev396765.app378077;

final class Radio86909LoadListener implements StreamInfoTask.LoadListener {
    final Radio86909 radio;
    final AudioItem  item;
    
    Radio86909LoadListener(final Radio86909 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -1 and -3 store the returned HTML; any other code is ignored.
        if (code == -1 || code == -3) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onLoaded(final TrackMetadata2 metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }
}
