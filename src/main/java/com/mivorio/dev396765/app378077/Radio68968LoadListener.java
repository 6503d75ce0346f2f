package com.mivorio.dev396765.app378077;

final class Radio68968LoadListener implements StreamInfoTask.LoadListener {

    Radio68968LoadListener(Radio68968 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorcode) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; other errors are ignored.
        if (errorcode == -3 || errorcode == -1) {
            outer.lastBadHtml = html;
        }
    }

    final Radio68968 outer;
    final AudioItem item;
}
