/*
 * Hosts a list of radio tracks with playback controls and connects it to a playback service, a
 * download cache service and a playlist manager service. onStart binds both services and registers
 * local broadcast receivers, and onStop undoes all of it. The shared playlist field is built from
 * resources or delivered by the manager's load and expand broadcasts, and it is handed to the
 * playback service so both sides track one current index. Service state arrives through broadcasts
 * and redraws the controls and rows. A background task reconciles each track's cache entry with
 * files on disk and live playback. Context menu items set ringtones after a chain of permission
 * steps, queue downloads, share text or fetch track metadata into a dialog.
 */
package com.mivorio.dev396765.app378077;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu listener interfaces so each row reports back
 * here, and View.OnClickListener so the play, pause and stop buttons wired in onCreate land in
 * onClick.
 */
public class Radio68947 extends MivorioActivity implements AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener, View.OnClickListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Walks every track of the activity's playlist on a background thread and brings its cache
     * entry in line with the disk and with the playback service. doInBackground returns a Boolean
     * that is true when any entry was written, and onPostExecute then redraws the list. The
     * activity field must be set before execute, as cacheConnection does, because doInBackground
     * dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back reference to the owning activity, assigned right after construction and before
         * execute.
         */
        Radio68947 activity;

        /* Executes on the background thread */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry is rewritten; it decides whether the list needs a redraw
            // once the task finishes.
            boolean changed = false;

            // Playlist and service references are read once into locals, so the loop works against
            // one snapshot even if the UI thread replaces those fields meanwhile; cacheService is
            // still read through the activity on each use.
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            if ((playlist != null) && (activity.cacheService != null)) {

                String storageState = Environment.getExternalStorageState();
                // A read-only mount counts as available, because the checks below only test
                // whether a cached file exists and do not write to it.
                boolean cacheAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Captured once per run; when downloads are not allowed, QUEUED entries are left
                // queued rather than started.
                boolean autoDownload = NetworkState.isDownloadAllowed();

                // With a connected service, the loop also rewrites play states; without one, the
                // else branch below only validates files on disk.
                if (currentService != null) {
                    boolean playlistActive = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When this playlist is not the one in the service, comparisons are made
                    // against AudioItem.empty() instead of a track from another playlist.
                    AudioItem playingAudioItem = playlistActive ? currentService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // the scan between tracks.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean audioItemIsPlaying = audioItem.isSameAs(playingAudioItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked cached whose file is gone, or whose storage is
                                // not mounted, loses the cached flag, so the row stops offering it
                                // as local.
                                if (cacheItem.cached) {
                                    boolean isValid = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!isValid) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry without the cached flag is settled here:
                                    // an existing file promotes it to cached, a missing one resets
                                    // it to NONE. Both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isValid = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                        if (isValid) {
                                            activity.cacheService.setItemCached(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Queued entries are handed to the download queue only when
                                // downloads are allowed, and only for downloadable tracks that are
                                // not live streams.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistActive || !audioItemIsPlaying) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service currently plays gets its state straight from
                            // the service: STREAMING or PLAYING while it plays, PAUSED while
                            // paused. In any other service state the entry is left untouched.
                            if (playlistActive && audioItemIsPlaying) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (currentService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the file-on-disk checks run; no play state
                    // is written and no queued download is started.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isValid = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!isValid) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isValid = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                        if (isValid) {
                                            activity.cacheService.setItemCached(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed as Object because the task is declared with raw AsyncTask types; onPostExecute
            // casts it back.
            return new Boolean(changed);
        }

        /* Executes on the UI thread after doInBackground returns */
        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean changedBool = (Boolean) resultObj;

            // No redraw after cancellation, when nothing changed, or when the list view is not set
            // up yet.
            if ((!isCancelled()) && (changedBool) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to release on cancellation; skipping onPostExecute is enough to avoid a stale
         * redraw.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings identify this screen in analytics events.
        return getString(R.string.Radio68947_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName() {
        // Evaluates to "radio_event", since "Radio" lower-cased is "radio".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shuffle and repeat modes are stored in this named file, not
     * in the per-activity preferences that hold the scroll position and track state.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: the PLAYLIST_MODE preference, then the current
     * playlist's mode, then the service's, then SEQUENTIAL. A stored string must be the exact name
     * of a ShuffleMode constant, otherwise valueOf throws IllegalArgumentException. The fallbacks
     * are not written back, so the preference stays empty until setPlaylistMode runs.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Returns OFF regardless of stored preferences, so both playlist-loaded handlers set loaded
     * playlists to repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private final boolean isPlayingPlaylist() {
        // True only when both the service and a playlist exist and the service holds the same
        // playlist; most service-driven UI updates are gated on this.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /* True if the cache service has the named file on disk */
    private boolean cachedFileExists(String fileName) {
        // Null or empty names return false before any path is built, and without a bound cache
        // service the answer is false as well.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /** Handle a click on the track controls */
    @Override
    public void onClick(View v) {
        // Dispatches by view id; every branch that uses the service checks it for null first,
        // because clicks can arrive before binding completes.
        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or index 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is set on the service and also sent as an extra, the same
                        // value used everywhere else in this activity.
                        audioService.playerType = 3;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        if (playlist != null) {
                            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist.getCurrentIndex());
                        } else {
                            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", 0);
                        }
                        startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        startService(startIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68947");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop are sent as service intents through startService rather
                        // than as direct method calls.
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this playlist, previous is delegated to it;
                    // otherwise only the local cursor moves and the rows are redrawn, without
                    // starting audio.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            // recyclerView is set in onCreate, so it is assumed to exist by the
                            // time a control can be clicked.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Next mirrors previous; locally it advances with the MANUAL reason, and the
                    // playlist decides how that interacts with shuffle and repeat.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
                    // becomes SEQUENTIAL.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if ((mode == Playlist.ShuffleMode.SEQUENTIAL)) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                    // a null mode counts as OFF, so the first tap then selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Dialog ids used with showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_MENU_TRACK_INFO = 2;
    private static final int DIALOG_MENU_GETTING_TRACK_INFO = 3;

    // The permission types
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    /**
     * The permission types also serve as the request codes passed to requestPermissions, so
     * onRequestPermissionsResult switches on them directly.
     */
    private static final int PERMISSION_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;

    /**
     * The ringtone type and track position waiting on a permission step; -1 in both means nothing
     * is pending. They survive the trip to the system settings screen and back.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Tint for control icons and texts, kept until applyThemeColors replaces it.
     */
    private int controlColor = (int)0xdfffffff;
    private int controlColorAlt = (int)0xdfffffff;
    /**
     * bound means the connection callback has arrived, and binding means bindService was called.
     * onStart checks both to avoid a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced by the manager's load and expand broadcasts, and by the service's own instance when
     * onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;
    /**
     * Switches for the context menu groups; only enabled features are added in onCreateTrackMenu
     * and acted on in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick so the time text alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton, pauseButton, stopButton;

    private View trackInfoView;

    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * True when the track resources say the playlist must be expanded by the manager service; this
     * also decides whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; without it the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to start once the service and playlist are both ready.
     */
    private boolean playFirstPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;

    /**
     * Resolved lazily in onCreate and used for the fallback "listening to" text in shares.
     */
    int appNameResId = -1;

    /* The toolbar color, set in onToolbarSwatchReady */
    private int toolbarColor;

    /* The text in the track status */
    private String statusText;

    /* The track index to autoplay, or -1 */
    private int autoPlayTrack = -1;

    /**
     * Null until the matching connection callback delivers the instance; most methods check for
     * null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * A non-null receiver means it is registered with broadcastManager; onStop unregisters and
     * clears each one so onStart can register afresh.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;

    /**
     * Read from preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is created and reused, so quick repeated mode changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    // Hooks onto AudioService
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is assumed to be a ServiceBinder; serviceRef.get() may yield null, which
            // the guards below allow for.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons as soon as the service is reachable.
            updatePlaybackUi();

            // Paused playback of this playlist resumes the blinking time display that onStop
            // stopped.
            if ((audioService != null) && (isPlayingPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service holds no tracks, it receives this playlist with autoplay off. If it
            // already holds the same playlist, the activity adopts the service's instance so both
            // share one current index and state, and the adapter is rebound to it.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is set in onCreate, before any binding is started.
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay request waits for the service. An explicit track from the
                // launch intent takes priority over playFirstPending, and both requests are
                // cleared once served.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else  if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
            serviceBound = false;
        }
    };

    // Hooks onto the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Cache service connected: select its data file, request a load of this screen's cache
            // file, then start a fresh sync task that reconciles every track.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio68947_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio68947.this;
            // Each connection starts a new task; onStop cancels the one stored here.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound is also set true in onStart before binding, so that a repeated onStart
            // does not bind twice.
            cacheBound = false;
            cacheTask = null;
        }
    };

    private boolean cacheBound;
    private TrackInfoTask cacheTask;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // The setProgress updater for the seekbar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        // Posting on the seek bar when it exists ties the loop to that view;
                        // onStop removes callbacks from both views.
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // The -1 position is passed on as is; ProgressBar clamps progress into its
                        // range.
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop runs on the time view, which setTimeText has
                        // just looked up.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view lazily, since onStop does not keep it in sync with a new layout; text
     * is dropped quietly when the view is absent.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets controlColor from the argument, or from the toolbar theme's primary color when the
     * argument is -1. controlColorAlt is derived from the theme's accent with controlColor as the
     * fallback. It then tints play, pause and stop and colors the title and time texts with
     * controlColor.
     */
    private void applyThemeColors(int foregroundColor) {
        // -1 is the sentinel for "use the theme"; opaque white also has the int value -1 and takes
        // this path.
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A missing theme attribute leaves controlColor at its previous value.
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                controlColor = foregroundColor;
            }
        } else {
            controlColor = foregroundColor;
        }

        controlColorAlt = controlColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // Without a resolvable theme, the alternate color equals controlColor.
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), controlColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopIndicator = (ImageView)findViewById(R.id.stop);
        if (stopIndicator != null) {
            stopIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Persists the first fully visible row, the playback state name and the current track index to
     * this activity's own preferences; updateAdapter reads the row index back. Called from onPause
     * and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example an empty list, and is stored
            // as 0.
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // continues pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, restores
     * the saved scroll row, and then serves a pending autoplay request if the service is
     * connected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context and as both listeners, plus the radio row
            // layout.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68947);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaylistState, or the top row when nothing was saved.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Start a requested track unless the service is already busy with this playlist
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Starts the track only when the service is stopped, or paused on a different
                    // playlist. For example, with the service paused on this same playlist,
                    // nothing restarts, but autoPlayTrack is still cleared.
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistRunning))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playFirstPending) {
                    boolean playlistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistRunning))) {
                        playTrack(0);
                    }
                } else {
                    // With no pending request there is nothing to clear, so the method ends here.
                    return;
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE so getPlaylistMode finds it later. The options
     * menu passes a null message and so shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the local playlist directly, and is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; the reused toast has its text replaced and is shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Fixed answers for hooks the base activity asks about: no custom window color, toolbar
        // on, not a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /* Handle the toolbar color (form activity theme) being known */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        // A body color of -1 means none is known, and the controls bar keeps its background.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;

            // Set the background colors of the controls bar
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The title color becomes the control tint; -1 here falls back to the toolbar theme.
        applyThemeColors(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is true;
     * from M onward it depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Records the pending ringtone type and track, then asks the user for the write-settings
     * grant. OK opens the system screen with request code 50, and onActivityResult continues from
     * there; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettings(int ringtoneType, int audioPosition) {
        // Remember the pending request until the write settings screen returns
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = audioPosition;
        String writeSettingsRequestString = getString(R.string.write_settings_permission_request);
        showPermissionDialog(writeSettingsRequestString,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, clickListener)
                .setNegativeButton(R.string.cancel_button, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second permission step, for storage. If not yet granted, it either shows a rationale dialog
     * or asks directly, using the ringtone type as the request code, and
     * onRequestPermissionsResult finishes the job. If already granted, the type is mapped to its
     * RingtoneManager constant, the ringtone is started at once and the pending pair is cleared.
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int audioPosition) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = audioPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String savingRequestString = getString(R.string.file_save_permission_request);
                showPermissionDialog(savingRequestString,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio68947.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case PERMISSION_TYPE_RINGTONE:
                    // Each permission type maps to one RingtoneManager constant; other values do
                    // nothing.
                    startSetRingtone(audioPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TYPE_NOTIFICATION:
                    startSetRingtone(audioPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TYPE_ALARM:
                    startSetRingtone(audioPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Handle the audio item selected for context menu
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds the row menu only for a valid position. Each item uses the row position as its
        // id, so onContextItemSelected recovers the row from getItemId, and the group id selects
        // the action. Ringtone also needs a cellular phone; track info appears only when the row
        // has an item.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 shows the track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Handle the audio item selected
    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // The analytics event is sent even when no service is bound and nothing starts.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68947");
    }

    /**
     * Moves the playlist cursor, then starts the service at that index when the adapter has an
     * item there and a service is connected. The item comes from the adapter rather than the
     * playlist, so the two must agree on positions.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assumed to exist; it is set in onCreate.
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                startService(startIntent);

                // Clearing the cached view makes updatePlaybackUi fetch the now-playing title
                // again, since it only sets the title when this view is null.
                trackTitleView = null;

                // If not yet bound, the same start intent is used to bind; otherwise the UI is
                // refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, returns false.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The item id carries the row position and the group id the action. Every handled group
     * returns true even when its guards skip the action, so unmatched rows do not fall through to
     * the superclass; only unknown groups do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        // Items without a row position go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Track info stores the item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Show the waiting dialog, which starts fetching the info
                        pendingItem = item;
                        showDialog(DIALOG_MENU_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Ringtone, notification and alarm share a chain: write-settings grant first if it is
            // missing, then the storage permission, then startSetRingtone.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_TYPE_RINGTONE, position);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_TYPE_NOTIFICATION, position);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_TYPE_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_TYPE_ALARM, position);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // getNowPlayingText returns an empty string for an item with no title
                            // and no uri, and the app-name text replaces it then.
                            String postText = getNowPlayingText(audioItem);
                            if (postText.length() == 0) {
                                postText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, postText);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download-then-play: builds a PLAY intent for the track with its index, player type,
            // playlist id, manager prefix and title, plus a pending intent that reloads the saved
            // playlist. The cache service fires the play intent when the download completes. It is
            // handed over directly when bound, or through a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        // Fresh request codes keep each PendingIntent distinct, since
                        // PendingIntents with equal intents and the same request code would be
                        // shared.
                        int requestCode = IdGenerator.next();

                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;

                        Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        String prefix = Radio68947_PlaylistManager.getActionPrefix();
                        startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if ((title != null) && (!title.isEmpty())) {
                            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }

                        // Lets the service reload the playlist when it comes to autoplay the track
                        Intent loadIntent = Radio68947_PlaylistManager.createLoadIntent(this, "Radio68947_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        // A null PendingIntent means the play request cannot be set up, and an
                        // error toast is shown instead.
                        if (startPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, startPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68947");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues the download without autoplay: directly when the cache service is bound,
            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; without it the item is consumed with no
                // effect.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the row the same way a tap does.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68947");
                return true;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause applies only when the row is the current track of the playlist the
                    // service is playing; otherwise the item is consumed silently.
                    if (playlistRunning && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Stop follows the same rule as pause: current track of the running playlist
                    // only.
                    if (playlistRunning && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            // Resets the saved progress of the row to 0. For the track the service is currently
            // playing, the player is released first. The list is redrawn when progress was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        removed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        removed = true;
                    }

                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState can keep the
     * text across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Requires fully mounted external storage; read-only is not enough here. Live streams are
     * refused, and the ringtone type also needs a cellular phone. The item, playlist folder and
     * type go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm pass without a phone; for example
                        // TYPE_NOTIFICATION on a Wi-Fi-only tablet still starts the service.
                        if (hasCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            // Currently only the ringtone can be disallowed
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Seeds the manager's static slot with an empty playlist that carries path, automatic source,
     * current shuffle mode, repeat OFF and the class name as id. It then sends the four track
     * array resources and the file name, asks for a save after expanding, and starts the spinner.
     * The outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68947_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68947/radio_playlist_378077_396765_68947";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The seed playlist must be in the static slot before startService, because the intent
        // itself carries only resource ids and the file name.
        Radio68947_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68947_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68947_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68947_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68947_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68947_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Starts the spinner on the refresh item if it exists; otherwise the request is remembered and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        boolean waitForItem = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForItem = false;
        }
        startProgressWhenReady = waitForItem;
    }

    /**
     * Also clears any deferred request so a later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds share text from an item: the title plus any of album, artist and year in parentheses,
     * with the uri appended for remote items. Example: title "Song", album "A", no artist, year
     * "1999" gives "Song (A, 1999)". A missing title falls back to the uri alone, and the result
     * is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if ((nowPlayingText == null) || (nowPlayingText.length() <= 0)) {
                nowPlayingText = "";
                String postAppend = audioItem.uri;
                if ((postAppend != null) && (postAppend.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                String trackInfo = nowPlayingText;

                // Parentheses are added only when at least one of the three fields is non-empty,
                // and commas go only between fields that are present.
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    trackInfo = trackInfo + " (";

                    if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasArtist) {
                            trackInfo = trackInfo + ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }

                    trackInfo = trackInfo + ")";
                }

                nowPlayingText = trackInfo;
                // Remote items get their uri after a space so the shared text carries a link to
                // the stream.
                if (audioItem.isRemote()) {
                    String postAppend = audioItem.uri;
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += postAppend;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty one is returned as is.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /* Copies the current position and state of the service playlist into the given playlist */
    private void syncWithServicePlaylist(Playlist loaded) {
        // When the service's playlist is the same playlist as the loaded one but not a match for
        // the current field, finds the service's current track in the loaded copy and moves its
        // cursor there. It then copies the playback state and gives the loaded copy to the
        // service. A service playlist that belongs to a different playlist makes it return without
        // handing anything over.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both load handlers assign playlist before calling this, so here the comparison
                // is between the service's playlist and the loaded one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int currentAudioItemIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched for, first as an item and then
                    // by its uri.
                    if (currentAudioItemIndex == -1 || (!AudioItem.areSame(servicePlaylist.getItem(currentAudioItemIndex), audioService.getCurrentItem()))) {
                        // The current item is not at the same location, so look it up
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentAudioItemIndex = loaded.indexOf(currentItem);
                            if (currentAudioItemIndex == -1) {
                                currentAudioItemIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentAudioItemIndex = -1;
                        }
                    }

                    // When the search finds nothing, the index is -1 and the loaded playlist keeps
                    // its own cursor.
                    if (loaded.isValidIndex(currentAudioItemIndex)) {
                        loaded.setCurrentIndex(currentAudioItemIndex);
                    }
                }
                loaded.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    // Broadcast receiver for listening to the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's controls reflect
            // only its own playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant; a missing
                // extra or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Playing shows pause, restarts the progress loop through updatePlaybackUi and
                    // stops the blink with the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play and stops the blink. It
                    // clears the title unless it already reads as no track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so their play marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. When the player is stopped and the
                // title already shows something other than no track, the title is blanked.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    // If the player is stopped, and we have text, don't show /any/ text
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title text.
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Broadcast receiver for listening to the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same playlist as the old one, so the new copy may take its place.
                boolean playlistRunning = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Loaded playlists get repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio68947_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before updateAdapter lets any autoplay check see the service's
                    // cursor.
                    syncWithServicePlaylist(playlist);

                    updateAdapter();
                    // The loaded copy is written back through the manager right after loading.
                    savePlaylist();

                    if (playlistRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: build it again from the track resources.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, except that nothing is saved here, since the expand
                // request already asked for a save, and no control refresh is done. The spinner
                // stops even when no playlist arrived.
                boolean playlistRunning = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio68947_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    updateAdapter();

                    if (playlistRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // stops the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Broadcast receiver for listening to the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Declared but ignores every broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Passes the playlist through the manager's static slot and asks it to save under the
     * playlist's JSON file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.action.SAVE", null, this, Radio68947_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68947_playlist.json");

        // The intent holds only the file name, so the playlist must be in the static slot before
        // the service starts.
        Radio68947_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is underway; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents, the item whose info is being fetched, the last failed
     * stream url, the spinner flags and the status text. onCreate restores them, since
     * onRestoreInstanceState only delegates.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // onCreate reads 0 when the key is missing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the controls, wires the buttons, builds the list, restores saved state, then gets a
     * playlist: through the manager for expandable playlists, or directly from resources
     * otherwise. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68947_activity_title);

        // The controls stub is replaced by the radio controls layout; NO_ID lets the inflated root
        // keep its own id.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list is set up before any updateAdapter call below, which returns early without it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores the fields written by onSaveInstanceState; a saved pending item means a
            // track-info fetch was in progress.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent can name a track to autoplay; -1 means none. updateAdapter or
            // onServiceConnected serves it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // We are not waiting for this track to load to get to autoplay it
        playFirstPending = false;

        // When the manager is not already loading, expandable playlists are requested from it, and
        // fixed ones are built right here from the resource arrays.
        if (!Radio68947_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68947_track_types, R.array.Radio68947_track_files);
            if (playlistExpandable) {
                // Activate the progress animation
                this.needRefreshAction = true;

                // Load a fresh playlist while track info is shown or being fetched
                long loadMaxAgeMillisecs = (!this.showingTrackInfo) && (!gettingTrackInfo) ? (24 * 60 * 60 * 1000L) : 0L;
                // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is used while
                // track info is shown or being fetched.
                loadPlaylist(loadMaxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68947/radio_playlist_378077_396765_68947";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68947_track_files, R.array.Radio68947_track_titles, R.array.Radio68947_track_descriptions, R.array.Radio68947_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // The manager is already loading. On a fresh start the flags are recomputed; a running
            // expansion restarts the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68947_track_types, R.array.Radio68947_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio68947_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        Display primaryDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (primaryDisplay != null) {
            displayRotation = primaryDisplay.getRotation();
        }

        // -1 takes the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Reads the player preference, binds the playback service unless bound or binding, binds the
     * cache service, registers the three local receivers, and refreshes the controls. onStop
     * reverses each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            // Binding uses a START intent carrying player type 3; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag is set before the connection arrives so a second onStart cannot bind again.
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Acts only when the service plays this playlist. The title is fetched only when the title
     * view is not yet looked up, the time comes from the service position, the progress loop
     * restarts while playing, and the play and pause buttons follow.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeCurrentText = "0:00";
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    timeCurrentText = TimeFormatter.format(currentPosition);
                }
                setTimeText(timeCurrentText);

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Removing first keeps a single progress loop running, even when this method
                    // is called repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A true argument means playing: play is hidden and pause shown. It is forced to false when
     * the service plays another playlist, so the play button shows.
     */
    private void updatePlayPauseButtons(boolean playVisible) {
        playVisible = playVisible && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters receivers, stops the progress loop and blink, and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio68947_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight, so the connection is released even before
        // onServiceConnected arrives.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (blinker != null) {
            blinker.stop();
        }

        // null out controls
        trackTitleView = null;
        // The seek bar is looked up again when needed after restart.
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and track state are saved on every pause, so they persist even if the
        // activity is destroyed later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps or removes the share and refresh items by their flags. A deferred spinner request
     * starts here, once refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base activity's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is loaded again into the same layout when the base activity signals a delayed
        // ad load.
        AdHelper.loadBanner(this, layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this switch does not mark processed go on to the superclass, whose answer is
        // returned.
        int itemId = item.getItemId();

        boolean processed = false;

        switch (itemId) {
            case R.id.share:
                String nowPlayingText = "";
                // With a service track, shares its now-playing text unless it is empty or reads as
                // no track, adding the uri for remote items. Otherwise it shares the playlist's
                // current item, if one is set.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem activeAudioItem = audioService.getCurrentItem();
                    if ((activeAudioItem != null) && (activeAudioItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += activeAudioItem.uri;
                    }
                } else if (playlist != null) {
                    int playingIndex = playlist.getCurrentIndex();
                    if (-1 != playingIndex) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(audioItem);
                    }
                }

                // With nothing to describe, shares the app-name text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave processed false, so the item also reaches the superclass
                // after the mode is set.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio68947.this, audioService.getClass()));
                }
                processed = true;
                break;
            // Saves the scroll row, expands the playlist again from resources, and sends two
            // refresh events, the second without a label.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68947");
                Analytics.trackEvent("Radio", "Refresh", null);

                processed = true;
                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds;
     * the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long loadMaxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio68947.PlaylistManager.action.LOAD", null, this, Radio68947_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68947_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAgeMillisecs);
        startService(loadIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, an EXPANDED status triggers a fresh expansion and a SAVED
        // status a load with a one-day maximum age; other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68947_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the pending item before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Dropping the reference lets the service be released with the activity.
        audioService = null;

        super.onDestroy();
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
     * both of its exits clear showingTrackInfo. The progress dialog's cancel stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_MENU_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_MENU_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is stored; otherwise the dialog just
                        // closes and pendingItem is kept.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_MENU_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    // Track info details, used when bringing up metadata dialog
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Restored by a post in onPrepareDialog once the description text is laid out.
     */
    int trackInfoScrollY;

    // Pending AudioItem while getting track info
    AudioItem pendingItem;

    // The task fetching the track info
    TrackInfoTask2 trackInfoTask;

    // The last stream url whose info page could not be read
    volatile String lastBadHtml;

    /**
     * Save info having retrieved the track metadata
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        // Clears the task and pending item at once, then does the UI work through the main-thread
        // handler, so it can be called from task callbacks.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_MENU_GETTING_TRACK_INFO);

                    // The shared empty instance is compared by identity, so only that exact object
                    // counts as no info.
                    boolean emptyInfo = ((metadata == null) || (metadata == TrackMetadata2.getEmptyStreamInfo()));

                    String shoutcast = "";
                    if (!emptyInfo) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = audioItem.title;
                        // A song title is added after a blank line; for example "Station" then two
                        // separators then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + newline + newline + metadata.getSongTitle();
                        }

                        String onlineText;
                        // Any status other than 0 is shown as online.
                        if (metadata.status != 0) {
                            onlineText = getString(R.string.metadata_status_online);
                        } else {
                            onlineText = getString(R.string.metadata_status_offline);
                        }

                        String listenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitRateText = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // Five lines: online state, current and unique listeners, peak, maximum,
                        // bit rate.
                        shoutcast = onlineText
                                + newline
                                + listenersText
                                + newline
                                + peakText
                                + newline
                                + maxText
                                + newline
                                + bitRateText;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Stream info has no artist, album or year, so those sections are cleared and
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_MENU_TRACK_INFO);

                    // Labels the event by whether the stream url differs from the last one that
                    // failed.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from the last failed url; a null url gives false.
     * The volatile field is read once into a local so the comparison sees a single value.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;
        if (url != null) {
            String oldAnswer = lastBadHtml;
            if (!url.equals(oldAnswer)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * For the info dialog, fills five sections from the trackInfo fields and hides each empty one
     * with its heading and line. For the progress dialog, starts the metadata fetch that later
     * opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_MENU_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if (!this.showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String titleText;
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleText = trackInfoTitle;
                } else {
                    titleText = getString(R.string.track_has_no_title);
                }
                textView.setText(titleText);
            }

            // Artist, album, year, shoutcast and description each use this pattern: an empty value
            // hides heading, divider and text; otherwise all three are shown and the text is set.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView stringView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (stringView != null) {
                    stringView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (stringView != null) {
                    stringView.setText(trackInfoArtist);
                    stringView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            stringView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (stringView != null) {
                    stringView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (stringView != null) {
                    stringView.setText(trackInfoAlbum);
                    stringView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            stringView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (stringView != null) {
                    stringView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (stringView != null) {
                    stringView.setText(trackInfoYear);
                    stringView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            stringView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (stringView != null) {
                    stringView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (stringView != null) {
                    stringView.setText(trackInfoShoutcast);
                    stringView.setVisibility(View.VISIBLE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            stringView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (stringView != null) {
                    stringView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (stringView != null) {
                    stringView.setText(trackInfoDescription);
                    stringView.setVisibility(View.VISIBLE);

                    // The scroll offset is applied in a post so it runs after the text is laid
                    // out, and only when a description is shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_MENU_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams fetch stream info unless their url failed last time; a known-bad
                // url shows the dialog at once with empty info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Recording the failed url makes the next request for this
                                    // stream skip the fetch.
                                    lastBadHtml = url;
                                }
                            });
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }

                pendingItem = audioItem;

                // Non-stream items receive media metadata through this callback, which closes the
                // progress dialog and opens the info dialog.
                MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_MENU_GETTING_TRACK_INFO);
                        trackInfoTitle = audioItem.title;
                        // Without metadata, artist, album and year are empty, so their sections
                        // stay hidden.
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_MENU_TRACK_INFO);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                };

                // Asset tracks are opened from the APK; a non-empty playlist folder is prefixed,
                // so folder "music" and file "a.mp3" give "music/a.mp3".
                if (audioItem.isAsset()) {
                    MetadataLoadTask task = new MetadataLoadTask(callback);
                    trackInfoTask = task;
                    try {
                        String file = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = file;
                        if ((folder != null) && (!"".equals(folder))) {
                            path = folder + "/" + file;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_MENU_GETTING_TRACK_INFO);
                                    showTrackInfo(audioItem, TrackMetadata2.getEmptyStreamInfo());
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks are read remotely from their uri.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
            } else {
                // Without a pending item, the progress dialog is just closed and the error is
                // recorded in analytics.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_MENU_GETTING_TRACK_INFO);
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * The request code is the permission type set in requestStoragePermissionThenSet. A grant
     * starts the stored track's ringtone, and empty results from a cancelled request do nothing.
     * The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_TYPE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_TYPE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Receives results from SetRingtoneService; both the success and error actions are accepted
     * and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action required
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
                // No action required
            }
        }
    }
}
