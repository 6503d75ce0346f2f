/*
 * Receives one StreamInfoTask's result for the item given at construction: loaded metadata goes to
 * the radio's showTrackInfo with that item, and certain error codes record the failing url on the
 * radio.
 */
package com.mivorio.dev396765.app378077;

final class Radio86909LoadListener implements StreamInfoTask.LoadListener {
    final Radio86909 radio;
    final AudioItem  item;
    
    Radio86909LoadListener(final Radio86909 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_BAD_HTML and ERROR_HTTP store the url; any other code is ignored.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_HTTP) {
            this.radio.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onLoaded(final TrackMetadata2 metadata) {
        // Passes the item the task was created for, so the metadata is shown with that item.
        this.radio.showTrackInfo(this.item, metadata);
    }
}
