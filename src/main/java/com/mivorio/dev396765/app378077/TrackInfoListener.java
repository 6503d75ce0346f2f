/*
 * Receives StreamInfoTask results for one item: loaded metadata goes to
 * Radio68938.showStreamTrackInfo, while onError keeps the error text only for codes -3 and -1 and
 * ignores all other codes.
 */
package com.mivorio.dev396765.app378077;

final class TrackInfoListener implements StreamInfoTask.LoadListener
{
    final Radio68938 owner;
    final AudioItem item;
    
    TrackInfoListener(Radio68938 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackMetadata2 info) {
        Radio68938.showStreamTrackInfo(owner, item, info);
    }
    
    @Override
    public final void onError(String html, int code) {
        if (code != -3 && code != -1) {
            return;
        }
        owner.streamInfoErrorText = html;
    }
}
