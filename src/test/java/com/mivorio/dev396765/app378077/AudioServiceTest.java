/*
 * Robolectric tests running AudioService through play, pause, stop, next, previous, track
 * completion under each repeat mode, shuffle, an unplayable track, and a play request for a
 * playlist that is not yet loaded. setUp gives ShadowMediaPlayer a 5 s length and a 100 ms
 * preparation time for each url, then creates the service. It also records every STATE_CHANGED
 * state and ERROR message sent as a local broadcast. Commands are delivered as start intents
 * through the ServiceController, and the main looper is then advanced by simulated time so the
 * shadow player's preparation and playback take effect.
 */
package com.mivorio.dev396765.app378077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These are the service's full extra and broadcast keys, so they must match what AudioService
     * reads and sends.
     */
    private static final String EXTRA = "com.mivorio.dev396765.app378077.extra.";
    private static final String BROADCAST = "com.mivorio.dev396765.app378077.broadcast.";
    private static final String ID = "com.mivorio.dev396765.app378077.Radio68950";
    private static final String[] URLS = {
            "http://localhost:8000/68950/a.mp3", "http://localhost:8000/68950/b.mp3", "http://localhost:8000/68950/c.mp3"};

    private final List<String> states = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // 5 s long, prepared after 100 ms
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // The receiver sits on the service's LocalBroadcastManager, so states and errors collect
        // every broadcast in order for the tests to check.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                } else {
                    errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
            }
        }, filter);
        // Three FILE tracks titled A, B and C, whose titles also serve as their descriptions.
        playlist = playlist(URLS, "A", "B", "C");
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String[] urls, String... titles) {
        String[] types = new String[urls.length];
        Arrays.fill(types, "FILE");
        return new Playlist.PlaylistBuilder(ID, "Radio68950/radio_playlist").addTracks(urls, titles, titles, types).build();
    }

    private void send(Intent intent, long millis) {
        // Delivers the intent through onStartCommand, then advances the paused main looper by
        // millis so preparation and broadcasts take place.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void send(String action, int index) {
        // 200 ms covers the 100 ms preparation set in setUp, so a play command has reached Playing
        // when send returns.
        send(new Intent(action, null, service, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index), 200);
    }

    /** Lets the current 5 s track play to its end and the next one get prepared. */
    private void complete() {
        // 5300 ms is the 5000 ms track plus room for the next track's 100 ms preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5300));
    }

    @Test
    public void playPauseResumeStop() {
        send(service.getPlayAction(), 0);
        // One play sends two states: Preparing when the source is set, then Playing after the 100
        // ms preparation.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("A", service.getCurrentItem().title);
        assertEquals("A", service.getNowPlayingText());
        // the notification opens the playlist's screen
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        // The component class name in the saved intent equals the playlist id, which names the
        // station's activity class.
        assertEquals(ID, shadowOf(open).getSavedIntent().getComponent().getClassName());

        send(service.getPauseAction(), 0);
        assertEquals("Paused", states.get(2));
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

        // Stop clears the current item and sets the position to -1, but leaves the playlist's
        // current index at 0.
        send(service.getStopAction(), 0);
        assertEquals("Stopped", states.get(4));
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals("B", service.getCurrentItem().title);
        // Next moves the playlist's current index as well as the playing track.
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals("A", service.getCurrentItem().title);
        assertEquals("Playing", states.get(states.size() - 1));
    }

    @Test
    public void completionFollowsRepeatMode() {
        // ONE_TRACK replays C when it ends, ALL_TRACKS then wraps from the last track C to A, and
        // OFF makes the end of C stop playback and clear the current item.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        complete();
        assertEquals("C", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        complete();
        assertEquals("A", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Play is sent again at index 2 so that C restarts and completes under OFF.
        send(service.getPlayAction(), 2);
        complete();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void shuffleGoesOnAfterTheLastTrack() {
        // In shuffle mode the end of the last track still starts another track, here anything but
        // C, instead of stopping.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 2);
        complete();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertNotEquals("C", service.getCurrentItem().title);
    }

    @Test
    public void unplayableTrackSendsError() {
        String bad = "http://localhost:8000/68950/missing.mp3";
        // ShadowMediaPlayer throws this IOException when the source is set, so no Preparing state
        // is sent: only an error message built from the track title, followed by Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("not found"));
        service.setPlaylist(playlist(new String[]{bad}, "Missing"));
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Unable to play Missing"), errors);
        assertEquals(Arrays.asList("Stopped"), states);
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() {
        // With no playlist loaded, the play intent carries the playlist id and a PendingIntent
        // that starts the playlist manager. The service sends that intent and stays Stopped until
        // the playlist arrives.
        service.setPlaylist(null);
        Application app = RuntimeEnvironment.getApplication();
        Intent load = new Intent("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.action.LOAD");
        load.setClassName(app, "com.mivorio.dev396765.app378077.Radio68950_PlaylistManager");
        Intent play = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 3)
                .putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        send(play, 200);
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Once onPlaylistLoaded delivers the playlist, the service adopts it and plays the
        // TRACK_INDEX from the earlier intent, index 1, which is B.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(playlist, service.getPlaylist());
        assertEquals("B", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
