/*
 * Opens a station screen the way the launcher does, with AutoPlayTrack -1, after binding
 * AudioService and AudioCacheService through StartApp. Each test then drives the screen through
 * its views, context menus and option menu. Media is faked by registering ShadowMediaPlayer and
 * ShadowMediaMetadataRetriever data per data source, and every file descriptor maps to the single
 * ASSET_SOURCE. Started services run through StartApp.runStartedServices, and the main looper is
 * idled so broadcasts and player preparation finish before each assertion. The tests cover
 * playback controls, the time blink when the screen stops, the mode toasts, caching a download,
 * track info dialogs, sharing and refreshing.
 */
package com.mivorio.dev396765.app378077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The jobs of a station screen, Radio68950 opened as the launcher opens it, its playlist expanded
 * from the stand-in radio server: tracks 0 asset, 1 file, 2 live stream, then the M3U's file and stream.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * Adapter positions of the first three tracks; positions 3 and 4 hold the two M3U entries.
     */
    private static final int ASSET = 0;
    private static final int FILE = 1;
    private static final int STREAM = 2;
    /**
     * URL played from the live stream row, registered with the player shadow before that row is
     * played.
     */
    private static final String STREAM_URL = "http://localhost:8000/68950/";
    /**
     * Prefix of the extras that the cache broadcasts carry, such as FROM_URI and TO_PATH.
     */
    private static final String EXTRA = "com.mivorio.dev396765.app378077.extra.";
    private static final String FILE_URL = "http://localhost:8000/68950/track.mp3";
    /** The asset track is opened through an AssetFileDescriptor: this source stands for any descriptor. */
    private static final DataSource ASSET_SOURCE = DataSource.toDataSource("asset");

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private AudioService audioService;

    @Before
    public void setUp() {
        // As at the app's start: no cache map registered (statics outlive a test).
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Maps every descriptor and offset to one string, so the player and retriever shadows can
        // find the asset's data under it.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
    }

    private void open() throws Exception {
        open(Radio68950.class.getName());
    }

    private void open(String station) throws Exception {
        audioService = StartApp.bindAudioService();
        // AutoPlayTrack -1 is the value the launcher puts on the intent.
        Intent intent = new Intent().setClassName(app, station).putExtra("AutoPlayTrack", -1);
        controller = Robolectric.buildActivity(Class.forName(station).asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        // Runs the services that setup started, so their results reach the screen before the test
        // acts.
        StartApp.runStartedServices();
    }

    /** Lets the started services run and the player get prepared. */
    private void runServices() throws Exception {
        StartApp.runStartedServices();
        // 200 ms of main-looper time covers the 100 ms preparation delay given to each registered
        // media.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates view holders only once laid out; measuring and laying it out at
        // 480 by 800 brings the first rows into existence.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu as the long press builds it. */
    private ContextMenu contextMenu(int position) throws Exception {
        // ContextMenu is only an interface, so the platform's internal ContextMenuBuilder is
        // created by reflection; createContextMenu then fills it as a long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int position) throws Exception {
        List<Integer> groups = new ArrayList<Integer>();
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void select(int position, int group) throws Exception {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Only the first item of the group is selected; a group missing from the menu
                // fails the test.
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the menu of row " + position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void playFromTheBarAndTheListThenPauseAndStop() throws Exception {
        ShadowMediaPlayer.addMediaInfo(ASSET_SOURCE, new ShadowMediaPlayer.MediaInfo(1000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(60000, 100));
        open();
        // Before anything plays, the title shows the idle text.
        assertEquals("No track", text(R.id.track_title));

        // Nothing chosen yet: the bar's play starts at the first track, the asset.
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals("Radio 68950 tone", text(R.id.track_title));

        // Clicking a row switches playback to that track.
        row(STREAM).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals("Radio 68950 live", text(R.id.track_title));
        // While a track plays, the bar shows pause in place of play.
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        screen.findViewById(R.id.stop).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
        // Stopping resets the title to the idle text.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void theTimeStopsBlinkingWithTheScreen() throws Exception {
        // 60000 ms media, so the track is still going when it is paused and the screen stopped.
        ShadowMediaPlayer.addMediaInfo(ASSET_SOURCE, new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Radio68920 blinks the time while paused and starts it again on connect: it stops at onStop.
        open(Radio68920.class.getName());
        screen.findViewById(R.id.play).performClick();
        runServices();
        screen.findViewById(R.id.pause).performClick();
        runServices();
        // After stop, each of three 500 ms ticks must find the time visible, which fails if a
        // blink still toggles it.
        controller.pause().stop();
        View time = screen.findViewById(R.id.time_current);
        for (int tick = 0; tick < 3; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.destroy();

        // Radio68921 blinks it while playing: it stops at onDestroy.
        open(Radio68921.class.getName());
        screen.findViewById(R.id.play).performClick();
        runServices();
        controller.pause().stop().destroy();
        time = screen.findViewById(R.id.time_current);
        // Made visible after destroy, so any blink still running would be caught hiding it again.
        time.setVisibility(View.VISIBLE);
        for (int tick = 0; tick < 3; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatIndicatorsGoRoundTheirModes() throws Exception {
        open();
        // Bare views carrying the indicators' ids are enough, since the screen's click handler
        // goes by the id.
        View shuffle = new View(screen);
        shuffle.setId(R.id.indicator_shuffle);
        View repeat = new View(screen);
        repeat.setId(R.id.indicator_repeat);
        List<String> toasts = new ArrayList<String>();
        // Shuffle is clicked twice and repeat three times, taking each indicator all the way round
        // its modes.
        for (View indicator : new View[]{shuffle, shuffle, repeat, repeat, repeat}) {
            ((View.OnClickListener) screen).onClick(indicator);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("Shuffle is on", "Shuffle is off", "Repeating the current track",
                "Repeating all tracks", "Repeat is off"), toasts);
    }

    @Test
    public void downloadFromTheContextMenuCachesTheFile() throws Exception {
        open();
        // play, download and play, download (the list's), track info, share (the screen's)
        assertEquals(Arrays.asList(14, 11, 12, 6, 4), groups(FILE));

        // The cache announces each file it has cached.
        final List<Intent> downloaded = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Group 12 starts the download of the file row.
        select(FILE, 12);
        // The download happens when the started cache service is handled and its broadcast is
        // delivered.
        runServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(FILE_URL, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        byte[] head = new byte[3];
        FileInputStream in = new FileInputStream(file);
        // An MP3 with an ID3 tag begins with the bytes "ID3", so the cached file holds the
        // server's track.
        in.read(head);
        in.close();
        assertEquals("ID3", new String(head, "US-ASCII"));
        // The screen's cache knows the file now: play cached, delete cached file, track info, share
        assertEquals(Arrays.asList(15, 19, 6, 4), groups(FILE));

        // Robolectric's network is mobile data: with storage mounted, the check of the cache at the
        // next start keeps the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTasks at once on the calling thread, so the cache check made at onStart has
        // finished once the looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Stopping and starting the screen triggers the cache check.
        controller.stop().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(15, 19, 6, 4), groups(FILE));
    }

    /** Waits for the track info dialog that the screen shows when the lookup is done. */
    private Dialog trackInfoDialog() throws Exception {
        // Up to 400 rounds of 50 ms, about 20 seconds, because the lookup may run off the main
        // thread and query the server.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog that has title_text counts, so any other latest dialog is waited past.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so a test can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        open();
        select(STREAM, 6);
        Dialog dialog = trackInfoDialog();
        String nl = System.getProperty("line.separator");
        // The stream's title joins the item title and a second text, here Tone 440 Hz, with an
        // empty line between them.
        assertEquals("Radio 68950 live" + nl + nl + "Tone 440 Hz", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        // The listener count varies, so only the fixed start and end of the status are checked.
        assertTrue(status, status.startsWith("The stream is online" + nl + "Listeners: "));
        assertTrue(status, status.endsWith(nl + "Maximum listeners: 100" + nl + "Bitrate: 32 kbps"));
        assertEquals("The live stream of Radio 68950", text(dialog, R.id.description_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog at each showing, Robolectric only when it creates it.
        screen.removeDialog(2);

        // The tags are registered under the one asset source, so the asset row's lookup finds
        // them.
        ShadowMediaMetadataRetriever.addMetadata(ASSET_SOURCE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(ASSET_SOURCE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(ASSET_SOURCE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        select(ASSET, 6);
        dialog = trackInfoDialog();
        assertEquals("Radio 68950 tone", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        // An asset has no stream status, so that field is hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithNoStatusPageIsRememberedAsBad() throws Exception {
        open(Radio68920.class.getName());
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        String noStatusPage = "http://localhost:8000/68920/none/";
        ((AudioItem) adapter.getItem(STREAM)).uri = noStatusPage;
        select(STREAM, 6);
        trackInfoDialog();
        // The screen asks no more for this page: it shows the stream without status at once.
        assertEquals(noStatusPage, ((Radio68920) screen).lastBadHtml);
    }

    @Test
    public void everyStationShowsTheInfoOfItsAssetTrack() throws Exception {
        // Every activity in the manifest except the launcher is taken as a station screen.
        for (ActivityInfo station : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (station.name.equals(MainActivity.class.getName())) {
                continue;
            }
            // Some stations title the dialog with the file's tag, the others with the track's title.
            String title = "Radio " + station.name.substring(station.name.lastIndexOf(".Radio") + 6) + " tone";
            // Registering the same text as the file's title tag makes both kinds of dialog title
            // agree.
            ShadowMediaMetadataRetriever.addMetadata(ASSET_SOURCE, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            open(station.name);
            select(ASSET, 6);
            Dialog dialog = trackInfoDialog();
            assertEquals(title, text(dialog, R.id.title_text));
            assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
            // Dismissing it keeps trackInfoDialog from returning this dialog for the next station.
            dialog.dismiss();
        }
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(60000, 100));
        open();
        // Group 4 on the file row shares that track, not what is playing.
        select(FILE, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Tone 440 Hz " + FILE_URL, sent.getStringExtra(Intent.EXTRA_TEXT));

        // From the menu: what plays now.
        row(STREAM).performClick();
        runServices();
        // The screen's share item goes by the track now playing, here the stream picked from its
        // row.
        shadowOf(screen).clickMenuItem(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Radio 68950 live " + STREAM_URL, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        open();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Kept to show that the refresh builds new items instead of reusing these.
        Object before = adapter.getItem(FILE);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        runServices();
        assertEquals(5, adapter.getItemCount());
        assertNotSame(before, adapter.getItem(FILE));
        assertEquals(FILE_URL, ((AudioItem) adapter.getItem(3)).uri);
        // The expanded playlist was saved again.
        assertEquals(PlaylistStatus.SAVED, Radio68950_PlaylistManager.readStatus(app));
    }
}
