package com.mivorio.dev396765.app378077;

final class Radio69022$15 implements StreamInfoTask.LoadListener {
    final Radio69022 owner;
    final AudioItem track;

    @Override
    public final void onMetadataLoaded(TrackMetadata2 metadata) {
        Radio69022.access$3100(this.owner, this.track, metadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml; every other error is
        // ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    Radio69022$15(Radio69022 radio69022, AudioItem audioItem) {
        this.owner = radio69022;
        this.track = audioItem;
    }
}
