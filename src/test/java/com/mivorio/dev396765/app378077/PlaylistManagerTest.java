/*
 * Drives Radio68950_PlaylistManager directly through onHandleIntent and onStartCommand, and
 * records each local broadcast it sends through a receiver registered with the station screen's
 * filter. The first test hands over a track-less template, expands it from the station's resource
 * arrays, saves it to Radio68950_playlist.json and loads the file back. The second checks that an
 * expansion reaches an AudioService that is waiting to play. The last checks the NOT_FOUND, STALE
 * and cancelled outcomes. The manager holds the loaded playlist, which is set through
 * setLoadedPlaylist before any work that needs it.
 */
package com.mivorio.dev396765.app378077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A station's playlist manager as its screen drives it: LOAD / EXPAND intents, the broadcasts the
 * screen listens for, and the saved file. Expanding fetches the station's M3U from the stand-in
 * radio server on localhost:8000.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the LOAD, EXPAND and CANCEL actions the manager handles and by the
     * broadcast actions it sends, as in ACTION + "broadcast.ERROR".
     */
    private static final String ACTION = "com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.";
    /**
     * Prefix of each extra key the manager reads or writes, such as FILENAME, STATUS and
     * PLAYLIST_ID.
     */
    private static final String EXTRA = "com.mivorio.dev396765.app378077.PlaylistManager.extra.";
    /**
     * A bare file name in the app's private files area; getFileStreamPath resolves it when the
     * save is checked.
     */
    private static final String FILE = "Radio68950_playlist.json";
    /**
     * Playlist id that the template carries and that the broadcasts report back in PLAYLIST_ID.
     */
    private static final String ID = "com.mivorio.dev396765.app378077.Radio68950";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts caught by receiver, in arrival order; handle clears the list before each intent.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Radio68950_PlaylistManager manager;

    @Before
    public void setUp() {
        // The filter the station screen registers.
        IntentFilter filter = new IntentFilter(ACTION + "broadcast.PLAYLIST_LOADED");
        filter.addAction(ACTION + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(ACTION + "broadcast.PLAYLIST_SAVED");
        filter.addAction(ACTION + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(ACTION + "broadcast.ERROR");
        // A filter rejects any intent whose categories it does not list, so this lets broadcasts
        // carrying CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create runs, so nothing is queued; the tests call onHandleIntent on this instance
        // themselves, on the test thread.
        manager = Robolectric.buildService(Radio68950_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one instance per application, so without this the receiver of
        // one test would go on collecting broadcasts in the next.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs one intent through the manager and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the received list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so later calls to handle do not change a list a test still holds.
        return new ArrayList<Intent>(received);
    }

    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(ACTION + "action.LOAD", null, app, Radio68950_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // A saved file older than this many milliseconds counts as stale. 86400000 is one day; the
        // last test passes 1 so that a file written 5 ms earlier is stale.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /** What Radio68950.expandPlaylist() sends, after handing over the track-less template. */
    private Intent expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio68950/radio_playlist_378077_396765_68950";
        builder.id = ID;
        // EXPAND works on the playlist the manager already holds, so the template has to be set
        // before the intent is handled.
        Radio68950_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent intent = new Intent(ACTION + "action.EXPAND", null, app, Radio68950_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio68950_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio68950_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio68950_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio68950_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Makes the manager write FILE after expanding, which adds a PLAYLIST_SAVED broadcast
        // after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandsSavesAndLoadsTheStationPlaylist() {
        List<Intent> sent = handle(expand());
        // Exactly two broadcasts arrive, expanded first and saved second.
        assertEquals(2, sent.size());
        assertEquals(ACTION + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        // The M3U entry is replaced by its two entries on the stand-in server.
        assertEquals(5, Radio68950_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Radio68950_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Clearing the held playlist shows that the next LOAD rebuilds it from the file alone.
        Radio68950_PlaylistManager.setLoadedPlaylist(null);
        sent = handle(load(86400000L));
        assertEquals(1, sent.size());
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", sent.get(0).getAction());
        assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Radio68950_PlaylistManager.getLoadedPlaylist();
        assertEquals(ID, loaded.id);
        assertEquals(5, loaded.size());
        // Index 3 is the first of the two M3U entries: the file on the radio server.
        assertEquals("http://localhost:8000/68950/track.mp3", loaded.getUri(3));
        // A load within the age limit turns the SAVED status into FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio68950_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandingHandsTheExpandedPlaylistToAWaitingPlay() {
        String file = "http://localhost:8000/68950/track.mp3";
        // Registers the file URL with the player shadow: a duration of 5000 ms and a preparation
        // delay of 100 ms, so the waiting play can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // A PLAY of track 1 of this station while the service holds no playlist waits for it.
        service.play(new Intent().putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", ID));
        try {
            handle(expand());
            // The waiting play has taken up the five-item expansion, and its current item is the
            // server's track.mp3.
            assertEquals(5, service.getPlaylist().size());
            assertEquals(file, service.getCurrentItem().uri);
        } finally {
            // Destroying the service in finally releases it even when an assertion fails.
            controller.destroy();
        }
    }

    @Test
    public void missingStaleAndCancelledLoadsAreReported() throws Exception {
        List<Intent> sent = handle(load(86400000L));
        assertEquals(1, sent.size());
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        handle(expand());
        // Lets the saved file become older than the 1 ms limit of the next load.
        Thread.sleep(5);
        sent = handle(load(1L));
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        // CANCEL takes effect in onStartCommand, at once; later work is reported as cancelled.
        manager.onStartCommand(new Intent(ACTION + "action.CANCEL", null, app, Radio68950_PlaylistManager.class), 0, 1);
        // A max age of 0 would otherwise give STALE, so getting ERROR with CANCELLED_LOADING shows
        // the cancel is checked first.
        sent = handle(load(0L));
        assertEquals(1, sent.size());
        assertEquals(ACTION + "broadcast.ERROR", sent.get(0).getAction());
        assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        sent = handle(expand());
        assertEquals(1, sent.size());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // readStatus also reports the cancelled expansion afterwards.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio68950_PlaylistManager.readStatus(app));
    }
}
