/*
 * Runs a radio screen that lists one playlist in a RecyclerView, drives playback through a bound
 * AudioService and tracks downloaded tracks through a bound AudioCacheService. The playlist is
 * built straight from string-array resources or, when expandable, loaded or expanded by
 * Radio68950_PlaylistManager, which returns it through a static slot plus a local broadcast.
 * Service broadcasts update the title, time and buttons only while this screen's playlist is the
 * service's. Services and receivers are attached in onStart and released in onStop. Context-menu
 * entries lead to ringtone setting behind a two-step permission flow, sharing, cache downloads and
 * track info dialogs.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons and also the adapter's track
 * click and track menu listener; refreshPlaylistView passes this three times into the
 * AudioListAdapter constructor.
 */
public class Radio68950 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Static, so one checker instance is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker
            = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this screen and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent class names come from the activity_000_classes string-array resource, not from
        // code.
        String[] parentClassesArray
                = res.getStringArray(R.array.activity_000_classes);

        return parentClassesArray;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Registered in onStart for the state, position, now-playing text, track and error actions and
     * unregistered in onStop, so it only fires while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this screen's playlist, so playback
            // of another playlist never changes these controls.
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // on any other string.
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows the play button and ends
                    // the pause blink; the title is cleared unless it already shows the no_track
                    // text.
                    case Stopped: {
                        // The seek bar is looked up again here because onStop sets the field to
                        // null.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopping the blink can leave the time hidden mid-toggle, so visibility
                        // is forced back to VISIBLE each time the timer stops.
                        if (periodicTimer != null && timeCurrentView != null) {
                            periodicTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    // Paused keeps the last position on screen and starts the blink timer that
                    // toggles the time text once per tick.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (periodicTimer != null)
                            periodicTimer.start();
                    } break;
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and resets the position so the previous track's time does not linger.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (periodicTimer != null && timeCurrentView != null) {
                            periodicTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } break;
                    case Playing: {
                        // updatePlaybackUi reads the position and, while playing, restarts the
                        // one-second progressRunnable loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (periodicTimer != null && timeCurrentView != null) {
                            periodicTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    } break;
                    default:
                        break;
                }
                // Update the track lists adapter
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are re-bound after every state change because the adapter reads playback
                // state when binding.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                String timeText;
                // Both branches format the same SEEK_POSITION into the time text; the seek bar is
                // moved only when it exists, and a missing extra reads as 0, shown as the
                // formatted zero time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to no_track. Otherwise, when the service is
                // stopped and the title is not already no_track, the text is blanked so a stopped
                // player shows no stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist. The playlist itself is read from the manager's static
     * getLoadedPlaylist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one that isSamePlaylist with the current one, so the service only follows
                // the new list if it had nothing or was already on this screen's list.
                boolean changeService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is reset to OFF on every load, while shuffle comes from getPlayMode,
                // so the stored shuffle preference survives a reload but repeat does not.
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio68950_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService carries the service's current track index and
                    // playback state into the new list before the adapter is re-pointed at it.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    // Only this branch saves; the EXPAND request already carries
                    // SAVE_AFTER_EXPANDING set to true.
                    savePlaylist();
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused player needs the blink restarted, because a state broadcast is not
                    // sent just because the list changed.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (periodicTimer != null)
                            periodicTimer.start();
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt by asking the manager to
                // expand it from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changeService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio68950_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is collapsed whether or not an expanded playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by collapsing the refresh spinner; the
                // STATUS extra must be a PlaylistStatus constant name or valueOf throws.
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    /**
     * Installs a new playlist in the service while keeping the service's place in it. Callers
     * assign the field before calling, so playlist and newPlaylist are the same object here. If
     * the service's list does not match it and is not the same playlist, nothing changes.
     * Otherwise the index is the service's own index when that still points at the playing item,
     * else the playing item's position in the new list, found first by item then by uri. Example:
     * service item moved from index 4 to 2, so the new list's current index becomes 2.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing some other playlist, so it is left untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1 or one whose item is not the service's current item forces a
                    // search in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the adapter show the new list as playing or paused like
                // the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, in which case the new list is
            // installed as is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying path, id and modes, then
     * starts the manager service to fill it from the four track resource arrays and write it to
     * the JSON file. The refresh spinner is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68950_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same path as the resource-built playlist in onCreate, and the id is the class name in
        // both places.
        final String playlistId = "Radio68950/radio_playlist_378077_396765_68950";
        builder.path = playlistId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist tempPlaylist = builder.build();
        // The slot is filled before startService so the expand request has a playlist object to
        // work on.
        Radio68950_PlaylistManager.setLoadedPlaylist(tempPlaylist);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68950_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68950_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68950_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68950_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio68950_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist to write is passed through the manager's static slot, not in the intent; only
     * the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.action.SAVE", null, this, Radio68950_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio68950_playlist.json");
        Radio68950_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager receives the file name and the maximum age; the result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge_millisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.action.LOAD", null, this, Radio68950_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio68950_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_millisecs);
        startService(intent);
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist by one of
     * three paths: load from file, build from resources, or wait for a manager that is already
     * busy. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68950_activity_title);

        // Volume keys on this screen adjust the music stream.
        int volumeStream = AudioManager.STREAM_MUSIC;

        // Inflate audio controls (but only if the stub in our layout is not empty)
        final ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with radio_controls; NO_ID as inflated id lets the inflated root keep
        // its own layout id.
        if (controlsContainer != null) {
            final int controlsLayout = R.layout.radio_controls;
            controlsContainer.setLayoutResource(controlsLayout);
            // Inflate it
            controlsContainer.setInflatedId(View.NO_ID);
            final View controls = controlsContainer.inflate();
            if (controls == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }

        // Hook up controls, if present
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet resolved.
        if (appNameResId == -1) {
            // Resolved once per instance; the name is used as the share text fallback.
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when a track info request was in progress at save time, detected from the restored
        // GETTING_TRACK_INFO parcel.
        boolean gettingTrackInfo = false;
        // Keys mirror those written in onSaveInstanceState; statusText is reapplied so the title
        // survives rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadTrackInfoHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            currentItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = currentItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Check if we need to auto-play a track from the startup intent
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create; only refreshPlaylistView and onServiceConnected read it.
        autoPlayPending = false;

        // A busy manager means a load or expansion is already running, and its broadcast will
        // deliver the playlist.
        if (!Radio68950_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is not loaded

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68950_track_types,
                    R.array.Radio68950_track_files);

            if (playlistExpandable) {
                // The playlist is expandable, try to load from manager

                needRefresh = true;

                // 86400000 ms is 24 hours; while track info is showing or being fetched the age
                // passed is 0 instead.
                long maxAge_millisecs = !showingTrackInfo && !gettingTrackInfo
                        ? 86400000L
                        : 0L;
                loadPlaylist(maxAge_millisecs);
            } else {
                // The playlist is not expandable, create an internal
                // one on the UI thread from resources

                final String playlistId = "Radio68950/radio_playlist_378077_396765_68950";
                Playlist.PlaylistBuilder playlistBuilder
                        = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = playlistId;
                // fromResources returns the builder, which is reassigned before its remaining
                // fields are set.
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio68950_track_files,
                        R.array.Radio68950_track_titles,
                        R.array.Radio68950_track_descriptions,
                        R.array.Radio68950_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlayMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                // Creates the adapter for the new list and restores the saved scroll position.
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is already loaded

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68950_track_types,
                        R.array.Radio68950_track_files);

                needRefresh = playlistExpandable;
            }

            // An expansion in flight should still show the spinner in this new instance.
            if (Radio68950_PlaylistManager.isExpanding(this)) {
                // Playlist is already expanding, show refresh progress
                showRefreshAction();
            }
        }

        setVolumeControlStream(volumeStream);

        // The same banner load runs again in onDelayedAdLoad.
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once at creation.
            displayRotation = display.getRotation();
        }

        // Apply default colors, the final colors come later when the toolbar swatch is ready
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. resultCode is not consulted; canWriteSettings is asked again, and on success the
     * pending action continues into the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setTypeForPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68950_activity_title);
    }

    /**
     * Binds both services and registers the three local receivers. The receiver fields double as
     * registration flags, so a second onStart without onStop does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding covers the gap between bindService and onServiceConnected, so a
        // restart in that gap does not bind a second time.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bind = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            bind.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(bind, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag is set at bind time rather than on connect so onStop unbinds even if the
            // connection never completed.
            cacheServiceBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68950.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes controls from a service that may already be connected from before.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, releases
     * both services and all receivers, and stops the progress loop and blink. Views cached in
     * fields are cleared so they are looked up fresh next time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio68950_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task reads this activity's service and playlist fields, so it is cancelled
        // before the services are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset together so the next onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The refresh loop and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);
        // The progress loop may be posted on either view, so callbacks are removed from both; the
        // time is forced visible in case the blink left it hidden.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (periodicTimer != null)
            periodicTimer.stop();
        // Clearing trackTitleView makes updatePlaybackUi write the service's now-playing text
        // again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a pending track info request so its callback does not run against a finished screen.
     */
    @Override
    protected void onDestroy() {
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        currentItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When the menu has not been created yet, progressPending records the request and
     * onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending as well, so a later menu creation does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Creates the adapter the first time with the radio row layout and afterwards only swaps its
     * playlist. It then scrolls to the listIndex saved by savePlaybackState and, if the service is
     * connected, starts any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            final int layout = R.layout.audio_list_row_radio68950;

            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, layout));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        // Without a connected service nothing plays here; onServiceConnected runs the same
        // autoplay logic once the service arrives.
        if (playlist != null && audioService != null) {
            // A track from the intent plays when the service is stopped, or paused on a different
            // playlist. Example: paused on this same playlist, so nothing plays, yet autoPlayTrack
            // is still cleared.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                if (stopped
                        || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here keeps autoPlayPending untouched.
                if (!autoPlayPending)
                    return;
                // Start playing now that the playlist is available
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                if (stopped
                        || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Resolves the shuffle mode in order: stored PLAYLIST_MODE preference, current playlist's
     * mode, service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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
     * Loaded and expanded playlists always start with repeat OFF.
     */
    private static Playlist.RepeatMode repeatModeOff() {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION written as 0, plus the playlist's state
     * and index. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Connection for the audio service. Once connected it reconciles this screen's playlist with
     * the service's and starts any autoplay that waited for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is fetched from the binder's serviceRef; a null result is
            // tolerated by the later null checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();

            // A paused player is shown by restarting the blink that the Paused broadcast would
            // otherwise have started.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (periodicTimer != null)
                    periodicTimer.start();
            }

            // Service empty: it gets this playlist with autoplay off. Service on the same
            // playlist: this screen adopts the service's instance so index and state come from it.
            // Service on another playlist: it keeps playing that one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on both hold the same object, so later index changes are seen by
                    // both sides.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                if (autoPlayTrack >= 0) {
                    // An explicit track from the start intent wins over the generic pending
                    // autoplay of track 0.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service. Each connect sets the cache file, asks for this screen's
     * cache data and starts a new CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio68950_cache.dat");
            cacheSyncTask = new CacheSyncTask(Radio68950.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only the bound flag and serviceTask are cleared here; cacheService keeps its last
            // reference.
            serviceTask = null;
        }
    };

    /**
     * Acts only while the service plays this screen's playlist. A position of -1 is shown as
     * "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            // Get current track and playing time if any
            if (audioService.hasTrack()) {
                // The title is written only when the view is not cached, which is after onStop or
                // playTrack cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeCurrent = audioService.getPosition();
                String timeText;
                if (timeCurrent != -1) {
                    timeText = TimeFormatter.format(timeCurrent);
                } else {
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps exactly one pending progressRunnable on this
                    // view.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it is saved in the bundle and
     * reapplied by onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The time view is looked up lazily and cached; a missing view just drops the text.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The pause button shows only when the player runs and this playlist is active. Example:
     * running true but another playlist playing gives play visible, pause gone.
     */
    private void updatePlayPauseButtons(boolean playerIsRunning) {
        boolean playingPlaylist = playerIsRunning && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the control buttons by id. Play, pause and stop go to the service as start intents;
     * prev and next go to the service only while this playlist is active; the shuffle and repeat
     * indicators cycle modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play installs this playlist in the service first and asks for the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio68950.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68950");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio68950.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio68950.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist being true also guarantees audioService is set. Otherwise only
                // the local selection moves and rows are re-bound, without starting playback.
                boolean isPlaying = isPlayingPlaylist();
                if (isPlaying) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Radio68950.this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean isPlaying = isPlayingPlaylist();
                if (isPlaying) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio68950.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between two states.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap then selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each case moves to the next mode in the order OFF, ONE_TRACK, ALL_TRACKS,
                // starting from the current playlist's mode.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes the mode to this playlist, to the service's playlist (possibly the same object), and
     * to the PLAYLIST_MODE preference that getPlayMode reads first. A null or empty toast text
     * shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Sets the mode on the service and the playlist and stores it under REPEAT_MODE. Playlists
     * later loaded or expanded still start with OFF from repeatModeOff.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Shuffle and repeat preferences live in this named file, separate from the per-activity
     * preferences used for list position.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * One Toast instance is reused, so a quick second message replaces the text of the first
     * instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The refresh item is kept only when needRefresh is set, and a spinner requested before the
     * menu existed is started now through progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        // When refresh is not needed, refreshItem is nulled so show/hide only update
        // progressPending.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items handled here return true; items that set success to false, including the two shuffle
     * items, fall through to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
            } break;
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the adapter's playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68950");
                Analytics.trackEvent("Radio", "Refresh", null);
                success = true;
            } break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
            } break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                } else
                    success = false;
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                } else
                    success = false;
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                } else
                    success = false;
            } break;
            // Text choice: the service's now-playing title wrapped in listening_to, plus the uri
            // for a remote item; otherwise the playlist's current item via buildNowPlayingText;
            // otherwise the app name. The service branch applies even when the service plays
            // another playlist.
            case R.id.share: {
                // Share the current track info
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached when the service has no track but this playlist has a selected item.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result is replaced by listening_to with the app name, so the share text
                // is never empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                success = true;
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio68950.this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
            } break;
            default:
                success = false;
                break;
        }
        if (!success) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Builds the share line for a track. For example, title "Song", album "Live", year "1999" and
     * no artist give "Song (Live, 1999)". A URL item then gets a space and its path appended. With
     * no title, the path alone is used. A non-empty result is wrapped in listening_to; otherwise
     * it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String titleText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of album, artist or year present the title stays bare, e.g. "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasArtist) {
                        // Without an album the artist leads. Example: artist "Band", year "2001"
                        // give "Song (Band, 2001)".
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows a space. Example: "Song" with uri u gives
                // "Song u".
                titleText = audioItem.isRemote()
                        ? (title.length() > 0 ? (title + " ") : title) + audioItem.uri
                        : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                titleText = audioItem.uri;
            }
        }
        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The track info scroll offset is captured only
     * while that dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when non-null; onCreate treats its presence as a track info request that
        // was in progress.
        if (currentItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, currentItem);
        outState.putString(LAST_BAD_7_HTML, lastBadTrackInfoHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;   // Permission not needed, on older build versions
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and phone service when setting a ringtone. Only when all pass is SetRingtoneService
     * started with the item, folder and type; each failure shows a toast.
     */
    private void setRingtoneOrSound(final int position, final int type) {
        final String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            String label;
            // getRingtoneTypeLabel throws for any type other than ringtone, notification or alarm.
            label = getRingtoneTypeLabel(type);
            final String message = getString(R.string.unable_to_set_no_external_storage, label);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // A null item here means the index was out of range or the playlist had no item there.
        if (item != null) {
            if (item.type.isLiveStream()) {
                String label = getRingtoneTypeLabel(type);
                String message = getString(R.string.unable_to_set_live_stream, label);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                // A device without telephony cannot take a ringtone, but notification and alarm
                // sounds still pass.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service is set, this screen has a playlist, and the two are the same
     * playlist; most UI updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the ringtone flow, after write-settings access. The request code doubles as
     * the storage permission request code, so onRequestPermissionsResult can map the answer back.
     * Example: REQUEST_ALARM_SOUND, 3, with storage granted calls setRingtoneOrSound with
     * TYPE_ALARM at once.
     */
    private void setTypeForPermission(int requestCode, final int position) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks only after the positive button; negative, other buttons or
            // cancel clear the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation asynchronously
                final String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68950.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // pendingPermissionType equals requestCode here, set just above.
            switch (pendingPermissionType) {
                case REQUEST_RINGTONE: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                } break;
                case REQUEST_NOTIFICATION_SOUND: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case REQUEST_ALARM_SOUND: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                } break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the ringtone flow. The positive button opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; negative, other
     * buttons or cancel drop the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = position;
        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Maps RingtoneManager types to labels for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Uses the track index stored by setTypeForPermission. Pending values are cleared afterwards
     * in every case, including denial and unrelated request codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, re-syncs with the manager's stored status: EXPANDED triggers a
     * new expansion, SAVED a reload with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68950_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAge_millisecs = 86400000L;
                loadPlaylist(maxAge_millisecs);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored; others start playback and log a play event.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68950");
    }

    /**
     * Selects the track with the given index and starts playing it
     * through the audio service.
     */
    private void playTrack(final int trackIndex) {
        // The playlist index is set before the adapter lookup, so it changes even if the item
        // check below returns early.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Ensure we have a valid track selected according to the list
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // A null adapter or a null item for this index ends the call without touching the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Update the audio service with the active playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playing the selected track
            Class cls = audioService.getClass();
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, cls);
            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                    trackIndex);
            startService(playIntent);

            // Clearing the cached view makes updatePlaybackUi rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;

            // When not bound yet, the play intent is reused for binding; onServiceConnected
            // refreshes the UI once connected.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Adds entries for the long-pressed row. The group id selects the action and the item id
     * carries the track position, read back in onContextItemSelected. With the fields as
     * initialized, only track info (group 6) and share (group 4) appear; ringtone also needs phone
     * service.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null
                || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            final int trackInfoGroup = 6;
            menu.add(trackInfoGroup, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 goes straight to super. Otherwise the group id picks the action and the item id
     * is the track position. Groups 1 to 4 and 6 match the entries from onCreateTrackMenu; other
     * groups drive playback and cache actions on the same position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean handled;
        switch (groupId) {
            // Groups 1 to 3 go to the storage permission step when settings are already writable,
            // otherwise through the write-settings request first; both keep the position as
            // pending track index.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTypeForPermission(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                handled = true;
            } break;
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTypeForPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                handled = true;
            } break;
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTypeForPermission(REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                    }
                }
                handled = true;
            } break;
            // Shares one track's text; an empty result falls back to the app name as on the
            // toolbar share.
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
            } break;
            // Stores the item and shows progress dialog 3; its onPrepareDialog starts the actual
            // metadata fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        currentItem = trackItem;
                        showDialog(3);
                    }
                }
                handled = true;
            } break;
            // Download with autoplay: a play intent for this track is wrapped in a PendingIntent
            // and handed to the cache service as the autoplay action. Fresh IdGenerator request
            // codes keep the PendingIntents distinct from earlier ones. Live streams and items
            // that are not downloadable are skipped.
            case 11: {
                handled = true;
                if (playlist == null) {
                    break;
                }
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                    break;
                }
                int playRequestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String trackTitle = trackItem.title;
                Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                        itemId);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio68950_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE",
                            trackTitle);
                }
                Intent loadPlaylistIntent = Radio68950_PlaylistManager.createLoadIntent(this, "Radio68950_playlist.json");
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                PendingIntent autoplayIntent
                        = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service gets a direct call; otherwise the same request goes out as
                // a DOWNLOAD start intent with AUTOPLAY true.
                if (cacheService != null) {
                    cacheService.download(trackItem.uri, false, true, autoplayIntent);
                } else {
                    // Service not active, start downloading with autoplay
                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68950");
            } break;
            // Queues the download without autoplay, directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
            } break;
            // Cancelling needs the bound service; without it nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                handled = true;
            } break;
            // Both groups simply play the track at that position.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68950");
                handled = true;
            } break;
            // Pauses only when this track is the current one of the active playlist; other tracks
            // are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean restart = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (restart) {
                        // Pause the current track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                handled = true;
            } break;
            // Stops only when this track is the current one of the active playlist.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean restart = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (restart) {
                        // Stop the current track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                handled = true;
            } break;
            // Resets the track's saved progress to 0; for the current track of the active playlist
            // the player is released first. Rows are re-bound only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean restart = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (restart) {
                        // Stop the current track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
            } break;
            // Deletes the cached copy directly when bound, otherwise through a DELETE intent.
            case 19: {
                AudioItem trackItem;
                if (playlist != null
                        && (trackItem = playlist.getItem(itemId)) != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(trackItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                }
                handled = true;
            } break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Text shown by track info dialog 2; filled by the metadata callback or by showTrackInfo and
     * saved in the bundle so the dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while metadata loads.
     * Managed dialogs are created once per id until removeDialog, then filled by onPrepareDialog
     * on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so the dialog is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = alertDialog;
            } break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch task and removes dialog 3 so the next request
                // creates a fresh one; with no task, cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel any pending info request
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            currentItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            } break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * fetch that later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Skipped when no info is meant to be showing or the view was never inflated.
                if (!showingTrackInfo
                        || trackInfoView == null)
                    return;

                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // An empty title shows the track_has_no_title text instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only for a non-empty value.
                // Example: artist "" hides all three artist views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        String artist = trackInfoArtist;
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        String album = trackInfoAlbum;
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        String year = trackInfoYear;
                        yearText.setText(year);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        String shoutcast = trackInfoShoutcast;
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        String description = trackInfoDescription;
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Need to scroll to last position after the text is updated
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is 0 for new info and the saved offset
                                    // after rotation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            } break;
            // Starts the fetch for currentItem: live streams use StreamInfoTask, assets use
            // MetadataLoadTask on an asset descriptor, other items use RemoteInfoTask. With no
            // item, the progress dialog is removed.
            case 3: {
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        // A URL that failed last time skips the network and shows the empty stream
                        // info directly.
                        boolean acceptHtml = isNotLastBadHtml(currentItem.uri);
                        if (acceptHtml) {
                            final AudioItem item = currentItem;
                            final StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only HTTP and bad HTML errors record the URL; other error
                                    // codes leave it.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadTrackInfoHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask infoTask = new StreamInfoTask(callback);
                            currentTrackTask = infoTask;
                            infoTask.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        final AudioItem item = currentItem;
                        // Closes the progress dialog, fills the fields from the item and the
                        // metadata, with empty strings when metadata is null, and opens dialog 2.
                        final MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                currentTrackTask = null;
                                currentItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        // Asset paths get the playlist folder as prefix when it is non-empty.
                        // Example: folder "audio", uri "a.mp3" opens "audio/a.mp3".
                        boolean local = item.isAsset();
                        if (local) {
                            MetadataLoadTask infoTask = new MetadataLoadTask(callback);
                            currentTrackTask = infoTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetManager assets = getAssets();
                                AssetFileDescriptor afd = assets.openFd(filename);
                                infoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                currentTrackTask = null;
                                currentItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            TrackMetadata2 metadata = null;
                                            showTrackInfo(item, metadata);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                            currentTrackTask = infoTask;
                            infoTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // Removal is posted, so it runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            } break;
            default:
                break;
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private View trackInfoView;

    /**
     * Clears the request at once, then on the handler closes the progress dialog and opens dialog
     * 2. Real stream metadata adds the song title after two line separators and a status block;
     * artist, album and year stay empty on this path.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        currentTrackTask = null;
        currentItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Build track info description
                    final String retChar = System.getProperty("line.separator");

                    String title;
                    String artist = "";
                    String album = "";
                    String year = "";
                    String live;
                    // Compared by identity with the shared empty instance, so that object takes
                    // the title-only branch.
                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
                        // Title from metadata if available
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item "Station", song "Tune" gives "Station", two line
                            // separators, then "Tune".
                            title = item.title + retChar + retChar + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        String shoutcastState;
                        // Any non-zero status counts as online.
                        if (metadata.status != 0)
                            shoutcastState = getString(R.string.metadata_status_online);
                        else
                            shoutcastState = getString(R.string.metadata_status_offline);
                        live = shoutcastState
                                + retChar
                                + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + retChar
                                + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                + retChar
                                + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                + retChar
                                + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        // Fallback title if no metadata
                        title = item.title;
                        live = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = live;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    boolean acceptedHtml
                            = isNotLastBadHtml(item.uri);
                    // The analytics label depends on whether this URL equals the last one that
                    // failed.
                    Analytics.trackEvent("Radio", "Show Track Info",
                                    acceptedHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Written by the stream task callback and read on the UI thread; volatile makes each write
     * visible to the other thread.
     */
    private volatile String lastBadTrackInfoHtml;

    /**
     * False for a null URL or for the URL that last failed.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadTrackInfoHtml);
    }

    /**
     * False without a bound cache service or a file name; otherwise checks the cache path on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Set when playback of track 0 should start once both playlist and service exist.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is created, and again whenever needRefresh is false.
     */
    private MenuItem refreshItem;
    private static boolean autoRefresh = true;
    /**
     * A spinner request made before the menu existed; honoured by onCreateOptionsMenu.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept at all.
     */
    private boolean needRefresh;
    /**
     * True when the track resources can be expanded by the manager; decides the load and save
     * paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; cleared when the fetch ends or is cancelled, and parcelled
     * while pending.
     */
    AudioItem currentItem;
    TrackInfoTask2 currentTrackTask;
    /**
     * Shared with the service when isSamePlaylist holds; onServiceConnected may swap in the
     * service's instance.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask serviceTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Blinks the current time while playback is paused
    private BlinkTimer periodicTimer
            = new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    // Each tick flips visibility. textBlinkVisible starts false, so the first tick
                    // hides the time, the next shows it.
                    if (timeCurrentView != null) {
                        int visibility = textBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                        timeCurrentView.setVisibility(visibility);
                        textBlinkVisible = !textBlinkVisible;
                    }
                }
            });
    /**
     * Last text given to setTrackTitle, kept for the bundle and for the no_track comparisons.
     */
    private String statusText;
    private Toast toast = null;
    int appNameResId = -1;
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarBackgroundColor;
    /**
     * -1 means no permission flow is pending for these two fields.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Also used as permission request codes and as pendingPermissionType values.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Control which track menu entries appear and are acted on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Binding is set when bindService is called, bound on connect; onStop resets both.
     */
    private boolean audioServiceBinding = false;
    private boolean audioServiceBound = false;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private boolean textBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * -1 means no track was requested by the start intent.
     */
    private int autoPlayTrack = -1;

    /**
     * A color of -1 takes the primary color of the toolbar_theme style; if the theme attribute
     * resolves to 0, toolbarColor keeps its previous value. The play, pause and stop icons are
     * tinted with SRC_IN and the title and time text take the same color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        // Get the active text (icon) color
        toolbarTextColor = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils
                    .getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(toolbarColor);
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(toolbarColor);
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
            stopImageView.setColorFilter(toolbarColor,
                    PorterDuff.Mode.SRC_IN);
    }

    /**
     * A background of -1 leaves the control header unchanged; the text color is passed on, so -1
     * there again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(toolbarBackgroundColor);
        }
        applyToolbarColor(textColor);
    }

    /**
     * Each run shows the service position, with -1 as "0:00", and reposts itself after one second
     * only while the service is playing, so the loop ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int atEnd = -1;
                if (seekBar != null) {
                    int timeCurrent = audioService.getPosition();
                    if (timeCurrent != atEnd) {
                        seekBar.setProgress(timeCurrent);
                        String timeText = TimeFormatter.format(timeCurrent);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(timeCurrent);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    // The loop posts on the seek bar when present, else on the time view; onStop
                    // removes it from both.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    int timeCurrent = audioService.getPosition();
                    if (timeCurrent != atEnd) {
                        String timeText = TimeFormatter.format(timeCurrent);
                        setCurrentTimeText(timeText);
                    } else {
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    // Reposts on the time view when there is no seek bar.
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Syncs the cache states of the playlist items with the cache and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads the activity's playlist, audioService and cacheService fields directly.
         */
        Radio68950 activity;
        CacheSyncTask(Radio68950 activity) {
            super();
            this.activity = activity;
        }

        /**
         * Reconciles each playlist item's cache entry with the files on disk, re-queues queued
         * downloads and marks the current track's playing state. Runs off the UI thread and
         * returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notifyChanged = false;
            Playlist pl = activity.playlist;
            AudioService currentService = activity.audioService;
            if (pl != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as ready, since only file existence is checked.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean playlistActive = pl.isSamePlaylist(currentService.getPlaylist());
                    // When this playlist is not active, comparisons use AudioItem.empty() instead
                    // of the service's item.
                    AudioItem currentItem = playlistActive
                            ? currentService.getCurrentItem()
                            : AudioItem.empty();
                    int n = pl.size();
                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = pl.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // Flagged cached but the file is gone or storage unavailable, so
                                // the flag is cleared; a DOWNLOADED entry not yet flagged is
                                // flagged when its file exists, otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(path, false);
                                        notifyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    notifyChanged = true;
                                }
                                // Queued entries are re-queued when downloads are allowed and the
                                // item is downloadable and not live; a PLAYING or STREAMING entry
                                // that is not the active current track becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !currentTrack)) {
                                    // Playing stopped
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    notifyChanged = true;
                                }
                            }
                            // The current track mirrors the service: streaming or playing while
                            // playing, PAUSED while paused; any other state leaves its entry as it
                            // is.
                            if (playlistActive && currentTrack) {
                                CacheItem.CacheState cacheUiState;
                                if (currentService.isPlaying()) {
                                    cacheUiState = currentService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    cacheUiState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(path, cacheUiState);
                                notifyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-file reconciliation runs.
                    int n = pl.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = pl.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                notifyChanged = true;
                            }
                        }
                    }
                }
            } else if (pl != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed for the untyped AsyncTask result that onPostExecute unboxes.
            return new Boolean(notifyChanged);
        }

        /**
         * Runs on the UI thread and re-binds rows only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean notifyChanged = (Boolean) result;
            if (!isCancelled() && notifyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
