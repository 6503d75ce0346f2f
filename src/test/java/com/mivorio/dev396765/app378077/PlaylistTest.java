/*
 * Exercises Playlist and its builder and loader without the manager service. The template holds
 * only a path and an id. expand copies the template's id and title into a new builder that adds
 * tracks from arrays, fetching the M3U of any PLAYLIST entry from localhost:8000 and splicing its
 * entries in. Other tests cover a failed and a cancelled expansion, a JSON save and load with its
 * timestamp, a missing file, and how advance and previous move the current index under the repeat
 * and shuffle modes.
 */
package com.mivorio.dev396765.app378077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

/**
 * The playlist model: building and expanding a station's playlist (M3U from the stand-in radio
 * server on localhost:8000), its JSON file, and moving through it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The template an activity hands to its playlist manager. */
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio68950/radio_playlist_378077_396765_68950";
        builder.id = "com.mivorio.dev396765.app378077.Radio68950";
        return builder.build();
    }

    /** What the manager's EXPAND step does with the station's arrays. */
    private Playlist.PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The template is built only for its id and title; the tracks come from the given arrays.
        Playlist template = template();
        return new Playlist.PlaylistBuilder(template.id, template.title).addTracks(files, titles, descriptions, types);
    }

    @Test
    public void stationPlaylistIsExpandedFromItsM3u() {
        // isExpandable takes the track types first and then the files, the reverse of the order
        // addTracks uses.
        assertTrue(Playlist.isExpandable(app, R.array.Radio68950_track_types, R.array.Radio68950_track_files));
        Playlist playlist = expand(app.getResources().getStringArray(R.array.Radio68950_track_files),
                app.getResources().getStringArray(R.array.Radio68950_track_titles),
                app.getResources().getStringArray(R.array.Radio68950_track_descriptions),
                app.getResources().getStringArray(R.array.Radio68950_track_types)).build();

        assertEquals("com.mivorio.dev396765.app378077.Radio68950", playlist.id);
        assertEquals("Radio68950", playlist.folder);
        // Four array entries give five items, because the one PLAYLIST entry becomes two: 4 - 1 +
        // 2 = 5.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("tone.mp3", playlist.getUri(0));
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        // The M3U entry is replaced by its two entries: the file (#EXTINF:1) and the stream (-1).
        AudioItem file = playlist.getItem(3);
        assertEquals("http://localhost:8000/68950/track.mp3", file.uri);
        assertEquals("Tone 440 Hz", file.title);
        assertTrue(file.isDownloadable() && file.isRemote());
        AudioItem stream = playlist.getItem(4);
        assertEquals("http://localhost:8000/68950/", stream.uri);
        assertEquals("Radio 68950 live", stream.title);
        assertEquals("The tracks of the Radio 68950 playlist", stream.description);
        assertTrue(stream.type.isLiveStream());
        assertFalse(stream.isDownloadable());
    }

    @Test
    public void failedOrCancelledExpansion() {
        // Title and description arrays of one element each, to match the single file.
        String[] one = {"x"};
        Playlist.PlaylistBuilder failed = expand(new String[] {"http://localhost:8000/68950/missing.m3u"}, one, one,
                new String[] {"PLAYLIST"});
        // After a failed fetch the builder has stopped, and build returns null rather than a
        // partial playlist.
        assertFalse(failed.isRunning());
        assertNull(failed.build());

        Playlist template = template();
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(template.id, template.title);
        // Cancelling before addTracks makes it skip the M3U, so the built playlist is empty but
        // not null, unlike the failed case.
        cancelled.cancel();
        cancelled.addTracks(new String[] {"http://localhost:8000/68950/playlist.m3u"}, one, one, new String[] {"PLAYLIST"});
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.build().size());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio68950/radio_playlist_378077_396765_68950";
        builder.id = "com.mivorio.dev396765.app378077.Radio68950";
        // A shuffle mode other than the builder's default, so the round trip shows that the mode
        // is stored.
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.fromResources(app, R.array.Radio68950_track_files, R.array.Radio68950_track_titles,
                R.array.Radio68950_track_descriptions, R.array.Radio68950_track_types).build();
        // Set after build, so the loaded artist shows that changes made to an item later are saved
        // as well.
        saved.getItem(0).artist = "Mivorio";

        // The saved timestamp must fall between these two clock readings.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "Radio68950_playlist.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load alone already sets timestamp; readPlaylist then builds the Playlist from what was
        // read.
        loader.load(app, "Radio68950_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist loaded = loader.readPlaylist(app);
        assertTrue(loaded.isSamePlaylist(saved));
        assertTrue(loaded.matches(saved));
        assertEquals("Radio68950", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Mivorio", loaded.getItem(0).artist);
        // Saved from unexpanded resources, item 3 keeps its PLAYLIST type instead of being
        // replaced by its M3U entries.
        assertEquals(AudioItem.TrackType.PLAYLIST, loaded.getItem(3).type);
    }

    @Test
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // The loader marks itself as failed before the exception propagates.
            loader.load(app, "Radio00000_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio68950/radio_playlist_378077_396765_68950";
        Playlist playlist = builder.fromResources(app, R.array.Radio68950_track_files, R.array.Radio68950_track_titles,
                R.array.Radio68950_track_descriptions, R.array.Radio68950_track_types).build();
        // Index 3 is the last item of this unexpanded four-item list, so the next step crosses the
        // end.
        playlist.setCurrentIndex(3);

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 3 on an automatic advance.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 3 to 0, and previous wraps from 0 back to 3.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        // With repeat off, the end of the list stops automatic play; "next" still wraps.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        // -1 means that no track is current.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Twenty shuffled steps over four items; each must land on a valid index different from
        // the one it left.
        for (int i = 0; i < 20; i++) {
            int last = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.getCurrentIndex() != last);
        }
    }
}
