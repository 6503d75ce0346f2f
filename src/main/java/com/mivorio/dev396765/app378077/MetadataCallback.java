package com.mivorio.dev396765.app378077;

/**
 * Receives the tags read by MetadataLoadTask (asset) or RemoteInfoTask (remote file), on the main
 * thread.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
