/*
 * Receives the result of a track info lookup for one AudioItem on behalf of a Radio68952. Good
 * info goes to Radio68952.showTrackInfo along with that item; for error codes -3 and -1 the
 * returned text is kept in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev396765.app378077;

final class Radio68952$15 implements TrackLoader.ResultListener
{
    final Radio68952 this$0;
    final AudioItem val$item;
    
    Radio68952$15(final Radio68952 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        Radio68952.showTrackInfo(this.this$0, this.val$item, trackInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = lastBadHtml;
                break;
            default:
                break;
        }
    }
}
