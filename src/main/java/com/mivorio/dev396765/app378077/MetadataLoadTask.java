/*
 * Reads a track's tags (title, artist, album, year, duration, genre) from an asset file descriptor
 * on a background thread and passes the result to a callback on the main thread. extractMetadata
 * does the work and falls back to TrackMetadata.empty() when the descriptor is null or the
 * retriever throws. Cancelling clears the listener, so a cancelled task delivers nothing.
 */
package com.mivorio.dev396765.app378077;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoTask2 {
	private MetadataCallback listener;

	public MetadataLoadTask(MetadataCallback listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		return extractMetadata(params);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// The cancellation check and the null listener both stop delivery, so a late result after
		// onCancelled is dropped.
		if (!isCancelled() && listener != null) {
			listener.onMetadata(metadata);
		}
	}

	@Override
	protected void onCancelled() {
		listener = null;
	}

	private static TrackMetadata extractMetadata(AssetFileDescriptor... params) {
		final MediaMetadataRetriever meta = new MediaMetadataRetriever();

		// Only the first descriptor is read; a null first element skips straight to the empty
		// result.
		if (params[0] != null) {
			final AssetFileDescriptor file = params[0];

			try {
				meta.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());

				// The artist falls back to the album-artist tag when the artist tag is absent.
				return new TrackMetadata.Builder()
					.setTitle(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
			} catch (IllegalArgumentException e) {
				// Both catch blocks only log, so a file the retriever cannot parse ends in the
				// empty result below.
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			finally {
				try {
					// The finally block releases the retriever on success and failure alike,
					// before the built metadata is returned.
					meta.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return TrackMetadata.empty();
	}
}
