package com.mivorio.dev396765.app378077;

/**
 * Status of a live Shoutcast v1 stream, the fields of its 7.html page in their order:
 * currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * StreamInfoTask reads it.
 */
final class TrackMetadata2 {
    private static final TrackMetadata2 EMPTY = new TrackMetadata2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream's source is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackMetadata2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The current song, "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The one instance that stands for "no status": callers compare with it by identity.
     */
    static TrackMetadata2 getEmptyStreamInfo() {
        return EMPTY;
    }
}
