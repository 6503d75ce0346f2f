/*
 * Passes loaded track metadata to Radio86903.showTrackInfo for its item, and keeps the raw
 * response on radio as lastBadHtml when the reported byte count is -3 or -1.
 */
package com.mivorio.dev396765.app378077;

/**
 * Listens for the receipt of track info.
 */
final class Radio86903$15 implements StreamInfoTask.LoadListener {

    Radio86903$15(Radio86903 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(final TrackMetadata2 metadata) {

        Radio86903.showTrackInfo(radio, item, metadata);
    }

    @Override
    public void onResponse(String responseStr, int iNumBytes) {

        if (iNumBytes == -3 || iNumBytes == -1) {

            radio.lastBadHtml = responseStr;
        }
    }

    final Radio86903 radio;
    final AudioItem item;
}
