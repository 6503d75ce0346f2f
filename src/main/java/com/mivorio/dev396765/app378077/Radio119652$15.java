/*
 * Passes the results of loading track info for one AudioItem on to the Radio119652 instance:
 * loaded metadata goes to showTrackInfo, and for error codes -3 and -1 the returned HTML is kept
 * in lastBadHtml.
 */
package com.mivorio.dev396765.app378077;

final class Radio119652$15 implements TrackInfoLoader.LoadListener {
    final /* synthetic */ Radio119652 outer;
    final /* synthetic */ AudioItem item;
    
    Radio119652$15(final Radio119652 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackMetadata2 metadata) {
        outer.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Any other error code is ignored, and lastBadHtml keeps its previous value.
        switch (code) {
            case -3: 
            case -1: {
                outer.lastBadHtml = html;
                break;
            }
        }

    }
}
