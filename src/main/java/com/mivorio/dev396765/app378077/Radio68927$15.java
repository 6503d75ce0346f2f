package com.mivorio.dev396765.app378077;

final class Radio68927$15 implements TrackLoader.ResultListener {
    @Override
    public final void onSuccess(TrackInfo result) {
        Radio68927.showTrackInfo(this.outer, this.item, result);
    }
    
    @Override
    public final void onError(String reason, int exceptionType) {
        // Only error types -3 and -1 keep the reason in lastInvalidHtml; other errors are dropped
        // here.
        final boolean invalidData = (exceptionType == -3 || exceptionType == -1);
        if (invalidData) {
            // Keep the error text for these two error types
            this.outer.lastInvalidHtml = reason;
        }
    }
    
    Radio68927$15(final Radio68927 bigOne, final AudioItem item) {
        this.outer = bigOne;
        this.item = item;
    }
    
    final Radio68927 outer;
    final AudioItem item;
}
