/*
 * Reads the tags of one remote file off the main thread and hands the resulting TrackMetadata to a
 * MetadataCallback on the main thread. doInBackground fills a builder from a
 * MediaMetadataRetriever and releases the retriever whether or not reading succeeded. onCancelled
 * clears the listener, so a cancelled task keeps no reference to it.
 */
package com.mivorio.dev396765.app378077;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (by its url) on a background thread and passes them to the
 * callback on the main thread; TrackMetadata.empty() when the file cannot be read.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask2 {
    private MetadataCallback listener;

    RemoteInfoTask(MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        final MediaMetadataRetriever meta = new MediaMetadataRetriever();
        try {
            // Only the first url is read, and the empty header map adds no request headers; a
            // source that cannot be opened throws a RuntimeException, which is caught below.
            meta.setDataSource(urls[0], new HashMap<String, String>());

            // When there is no artist tag, the album artist is used instead; both may be null.
            String artist = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackMetadata.Builder()
                    .setTitle(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist != null ? artist : meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                meta.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when reading failed, since a successful read returns inside the try.
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onMetadata(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
