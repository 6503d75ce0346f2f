/*
 * Handles the result of a stream info lookup for one audio item. A successful result goes, with
 * that item, to the owning screen's track info display; an error only records its text.
 */
package com.mivorio.dev396765.app378077;

final class Radio68927LoadListener implements StreamInfoTask.LoadListener {
    @Override
    public final void onLoaded(TrackMetadata2 result) {
        this.outer.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(String reason, int exceptionType) {
        // Other error types leave lastInvalidHtml unchanged and display nothing.
        final boolean invalidData = (exceptionType == StreamInfoTask.ERROR_HTTP || exceptionType == StreamInfoTask.ERROR_BAD_HTML);
        if (invalidData) {
            // Keep the error text for these two error types
            this.outer.lastInvalidHtml = reason;
        }
    }
    
    Radio68927LoadListener(final Radio68927 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    final Radio68927 outer;
    final AudioItem item;
}
