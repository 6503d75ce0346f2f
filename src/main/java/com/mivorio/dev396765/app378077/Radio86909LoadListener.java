package com.mivorio.dev396765.app378077;

final class Radio86909LoadListener implements StreamInfoTask.LoadListener {
    final Radio86909 this$0;
    final AudioItem  val$item;
    
    Radio86909LoadListener(final Radio86909 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -1 and -3 store the returned HTML; any other code is ignored.
        if (code == -1 || code == -3) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onLoaded(final TrackMetadata2 trackMetadata2) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata2);
    }
}
