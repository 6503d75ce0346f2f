/*
 * Shows a list of radio tracks and streams, drives playback through AudioService and keeps
 * download and cache state in line through AudioCacheService. The playlist comes either straight
 * from resource arrays or, when Playlist.isExpandable says so, from Radio193854_PlaylistManager,
 * which loads a saved file or expands the arrays and reports back by local broadcast. The playlist
 * field is shared with the bound AudioService: when both refer to the same playlist the activity
 * adopts or pushes one instance, and isPlaylistActive gates the playback UI updates on that match.
 * onStart binds both services and registers the broadcast receivers, onStop saves, unbinds and
 * unregisters them, and the service connection callbacks finish any pending auto-play. Context
 * menu actions play, download, share, show track info in managed dialogs, or set a track as a
 * ringtone, notification or alarm sound after a write-settings and storage-permission round trip.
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
import android.text.format.DateUtils;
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
 * Activity for viewing and playing audio
 */
public class Radio193854 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent keyed
     * "material" can be reached from this activity.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    static private boolean defaultEnabled = true;

    /**
     * Resolved once in onCreate through AppInfo.getAppNameResId; it is read only when the share
     * text falls back to the app's name.
     */
    int appNameResId = -1;
    /**
     * Set from the palette swatch in onToolbarSwatchReady, where it also paints the background of
     * the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyToolbarColor
     * replaces this starting value with the theme's primary color or with the swatch's secondary
     * color.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again; the receivers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * The receivers below are registered on this local manager in onStart and unregistered in
     * onStop, so they hear only broadcasts sent inside the app's own process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop; it reconciles cache states
     * in the background.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set true when the framework asks for a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the options menu existed, so
     * onCreateOptionsMenu starts it; saved across recreation under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Set from playlistExpandable in onCreate; onCreateOptionsMenu removes the refresh entry when
     * it is false.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is generated by the playlist manager rather than built directly from
     * resources; it picks the load path in onCreate, makes onStop save the playlist and makes
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Request code for the system write-settings screen; onActivityResult continues a pending
     * sound request when that screen returns with the permission granted.
     */
    static final private int ACTIVITY_RESULT_WRITE_SETTINGS = 50;
    /**
     * Each of these three codes names a target sound type; the same value is stored in
     * pendingPermissionType and used as the storage-permission request code, so
     * onRequestPermissionsResult can map the result back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int PERMISSION_RESULT_RINGTONE = 1;
    private static final int PERMISSION_RESULT_NOTIFICATION = 2;
    private static final int PERMISSION_RESULT_ALARM = 3;
    /**
     * The request being carried through dialogs, the settings screen and the permission prompt,
     * whose answers arrive in separate callbacks; -1 in either field means nothing is pending, and
     * refusals and completed requests reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Context menu groups
    private static final int GROUP_SET_AS_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these values as its group and the track position as its
     * item id; onContextItemSelected switches on the group and reads the track back from the id.
     */
    private static final int GROUP_SET_AS_NOTIFICATION = 2;
    private static final int GROUP_SET_AS_ALARM = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_PRIORITY_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_QUEUE_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY1 = 14;
    private static final int GROUP_PLAY2 = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PLAYBACK = 18;
    private static final int GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Ids for the managed dialogs: the progress dialog is shown while a track's details load, then
     * removed and replaced by the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the track info dialog is on screen; its OK button and cancel clear it, and it is
     * saved so the dialog can be filled again after recreation.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view, read from the view in onSaveInstanceState and
     * reapplied by onPrepareDialog; freshly loaded details start it at 0.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog; the metadata callback or showTrackInfo fills them
     * before showDialog, and they round-trip through the saved state so a recreated dialog shows
     * the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to start the load. A
     * non-null value is parcelled on save, and onCreate then treats the dialog as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Loader in flight for the track info; cancelling the progress dialog and onDestroy both
     * cancel it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * URL of the last stream whose info request reported an error; isNewBadHtml refuses a second
     * request for that URL, and the value is kept in the saved state.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToastMessage, so repeated mode changes replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    private int toolbarAccentColor = 0xdfffffff;
    /**
     * serviceBound tracks a live connection to AudioService; serviceBindRequested is set when
     * bindService is called, so onStart does not bind twice while the connection is still on its
     * way, and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate the matching context menu entries in onCreateTrackMenu and the matching
     * actions in onContextItemSelected; shareInActionBar decides whether the share option is
     * pinned to the action bar or removed from the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible, so while paused the
            // position appears to flash; stopBlinking shows it again.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next tick; starting at false means the first tick hides the time.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from loader callbacks
     * change dialogs and show toasts on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * autoPlayTrackIndex holds the AutoPlayTrack extra from the launching intent, -1 meaning none,
     * while autoPlayPending asks for track 0 instead; whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and the service consumes them and resets them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * The list this activity shows; it may be swapped for the service's instance when both are the
     * same playlist, or for the one the playlist manager loaded or expanded.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask playlistLoadTask;
    private AudioService audioService;
    /**
     * Finishes setup once AudioService is bound: refreshes the controls, reconciles the activity's
     * playlist with the service's, then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioService can be null after this lookup, and the steps below check it before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Initial refresh of UI data
            refreshPlaybackUi();
            // If the service is already paused on this playlist, blinking starts at once so the
            // paused position is marked as soon as the screen connects.
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState playerState = audioService.getPlaybackState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                // See if the service has a playlist we can use
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist with items is adopted when it is the same playlist as the
                // activity's; a missing or empty one is replaced by the activity's. When they
                // differ, each side keeps its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // If the activity and service players reference the same
                    // data, adopt the service player's data.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Holding the service's own instance keeps the current index and playback
                        // state that the activity reads equal to what the service plays.
                        playlist = servicePlaylist;
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        // Adapter may not be set up yet
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist (perhaps it's just started).
                    // Adopt the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = DEFAULT_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // A specific track from the launching intent takes precedence over plain auto-play
                // of track 0; both markers are reset so refreshPlaylistView does not start the
                // same track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Once AudioCacheService is bound, points it at its state files and starts a CacheSyncTask,
     * which does nothing until audioCacheService is set.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio193854_cache.dat");
            // The task reads the activity's playlist and both services through its activity field,
            // which must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio193854.this;
            cacheSyncTask.execute();
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, taken from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in a fixed order: inflate the controls and wire the buttons, create the list,
        // restore saved fields, read the launch intent, then choose where the playlist comes from;
        // the playlist step needs recyclerView and layoutManager because refreshPlaylistView uses
        // them.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfo = false;

        setToolbarTitle(R.string.Radio193854_activity_title);

        // Set up audio play/pause/stop controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio_controls layout; with the inflated id set to
            // View.NO_ID the inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once the controls are inflated and each routes its clicks to
        // onClick; updatePlayPauseButtons repeats the lookup if a field is still null.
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

        // Set up audio list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes in the adapter's content do not change the
        // view's own size, so it can skip relaying out itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 marks the app name resource id as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores the dialog and menu state stored by onSaveInstanceState; the keys must match
        // those written there. showingTrackInfo also becomes true when a details load was pending,
        // which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            trackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // Keys here differ from the field names, for example refreshSpinning is stored as
            // StartProgressWhenActionReady and refreshNeeded as NeedRefreshAction.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no specific track to start.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Signal in case we auto-play later
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // manager and any other playlist is built at once from the resource arrays. If a load is
        // already running, its result arrives through PlaylistManagerReceiver and only the flags
        // are set here.
        if (!Radio193854_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio193854_track_types, R.array.Radio193854_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge goes to the manager as MAX_AGE_MILLISECS: normally one day, 86,400,000
                // ms, or 0 while a track info dialog is being restored.
                loadPlaylist(trackInfoShowing || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays, with the saved shuffle mode, repeat off and the class name as id,
                // then shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio193854/radio_playlist_378077_396765_193854";
                builder = builder.fromResources(this,
                        R.array.Radio193854_track_files,
                        R.array.Radio193854_track_titles,
                        R.array.Radio193854_track_descriptions,
                        R.array.Radio193854_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio193854_track_types, R.array.Radio193854_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the manager is expanding, the refresh animation is requested; with no menu yet,
            // updateRefreshMenuItem only records the request for onCreateOptionsMenu.
            if (Radio193854_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // So media buttons affect music player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad setup
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Default toolbar color
        applyToolbarColor(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player type put into the play and start intents and set on audioService.playerType before
     * this activity starts playback.
     */
    private static final int DEFAULT_PLAYER_TYPE = 3;

    /**
     * Handles the control buttons. Play, pause and stop go to AudioService as intents and need a
     * bound service; previous and next go to the service only when it plays this playlist,
     * otherwise they move the local playlist's index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first gives the service this playlist, so the TRACK_INDEX below indexes the
                // list the user sees.
                audioService.setPlaylist(playlist);
                audioService.playerType = DEFAULT_PLAYER_TYPE;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Radio193854.this, audioService.getClass());
                // Example: with the third row current, getCurrentIndex gives 2 and TRACK_INDEX is
                // 2; with no playlist, 0 is sent.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio193854");
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Radio193854.this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio193854.this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Radio193854.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Radio193854.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, and
            // the new mode is saved and announced in a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
            // playlist or mode counts as OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
            return;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; any other position is passed to playTrackAt and logged
        // as a play.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio193854");
    }
    
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Only rows with a valid index get a menu. The info entry needs an item behind the row,
        // and the ringtone entry also needs hasPhoneService to be true.
        if (playlist != null && playlist.isValidIndex(position)) {
            String title;
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);

                menu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title); 
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled) {
                menu.add(GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackMenu; an id of -1 goes to the
        // superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;

        switch (groupId) {
            case GROUP_SHOW_TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the loader.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            case GROUP_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    // Each sound type passes the same two gates: without WRITE_SETTINGS the user
                    // is first sent to the system screen, then the storage permission is checked,
                    // and only then is the track set.
                    if (canWriteSettings()) {
                        requestPermissionThenSet(PERMISSION_RESULT_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_RESULT_RINGTONE, trackIndex);
                    }
                }
                return true;

            case GROUP_SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(PERMISSION_RESULT_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_RESULT_NOTIFICATION, trackIndex);
                    }
                }
                return true;

            case GROUP_SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(PERMISSION_RESULT_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_RESULT_ALARM, trackIndex);
                    }
                }
                return true;

            case GROUP_SHARE_TRACK:
                if (shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text comes from buildNowPlayingText; when it is empty, for
                            // an item with neither title nor uri, listening_to is filled with the
                            // app's name instead.
                            String listeningTo = buildNowPlayingText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Download-and-play builds a PLAY intent for AudioService carrying the track index,
            // player type, playlist id, the manager's action prefix, the title and a PendingIntent
            // that loads the saved playlist file, wraps it in a PendingIntent and hands it to the
            // cache service as the autoplay intent. Live streams and items that are not
            // downloadable are skipped.
            case GROUP_PRIORITY_DOWNLOAD_AND_PLAY: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                    if (downloadable) {
                        // Request codes come from IdGenerator.next(). With flags 0, Android
                        // returns an existing PendingIntent with its old extras when the request
                        // code and intent match one still alive, so a new code per request keeps
                        // this track's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null,
                                Radio193854.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // Load playlist
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio193854_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio193854_PlaylistManager.createLoadIntent(Radio193854.this,
                                "Radio193854_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(Radio193854.this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(Radio193854.this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(Radio193854.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the DOWNLOAD intent
                        // starts the service and carries the same uri and autoplay data as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            // Use intent to kick-start AudioCacheService
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playPendingIntent);

                            startService(cacheServiceIntent);
                        }
                        // break rather than return lets this case reach the play analytics event
                        // after the switch, like the play groups.
                        break;
                    }
                }
                return true;
            }

            // Queueing uses the same downloadable test as above, but sets AUTOPLAY to false and
            // builds no play intent.
            case GROUP_QUEUE_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                    if (downloadable) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs a bound cache service; without one nothing happens.
            case GROUP_CANCEL_DOWNLOAD: {
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            // Both play groups start the track and fall through to the play analytics event.
            case GROUP_PLAY1:
            case GROUP_PLAY2:
                playTrackAt(trackIndex);
                break;

            case GROUP_PAUSE: {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; otherwise the entry does nothing.
                boolean canPause = audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);

                if (canPause) {
                    audioService.playerType = DEFAULT_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, Radio193854.this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case GROUP_STOP: {
                boolean canStop = audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);

                if (canStop) {
                    audioService.playerType = DEFAULT_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, Radio193854.this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // Reset puts the track's saved progress back to 0. For the track the service is on,
            // the player is also released; for any other track only the cache service's progress
            // changes, and without a cache service nothing happens. The list is redrawn when
            // anything changed.
            case GROUP_RESET_PLAYBACK: {
                boolean canReset = audioService != null && this.playlist != null;
                if (canReset) {
                    boolean needInvalidate = false;
                    boolean currentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex);

                    if (currentTrack) {
                        // Playing the current track: reset service and session.
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        needInvalidate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        needInvalidate = true;
                    }

                    if (needInvalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deleting a cached file goes to a bound cache service directly, or starts the service
            // with the DELETE action.
            case GROUP_DELETE_CACHED_FILE: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Playback was started
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio193854");
        return true;
    }

    /**
     * Managed dialogs: onCreateDialog builds each one once per id, and onPrepareDialog refills it
     * every time it is shown. The track info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear trackInfoShowing, so the saved state no longer
                        // marks the dialog as showing.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    });
            
            dlg = builder.create();
            break;
            
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            // Cancelling the progress dialog stops the loader and removes the dialog, so the next
            // request builds a new one; when no task is set, cancel just closes the dialog.
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            
            dlg = progressDlg;
            break;
            
        default:
            return super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * This returns the listening_to string around the track text. With a title, any album, artist
     * and year follow it in brackets, in that order and separated by commas. Without a title, the
     * text is the uri; with neither, the result is empty. Example: the title "Song" and the artist
     * "Band" with no album or year give "Song (Band)".
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
    
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    
                    nowPlayingText += ")";
                
                } else {
                    // nowPlayingText remains the title
                    nowPlayingText = title;
                }

                // A remote item gets its uri appended after a space, so a title "Song" with artist
                // "Band" becomes "Song (Band)" followed by a space and the uri.
                if (currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }
        
        // Only a non-empty text is wrapped in listening_to; an empty string is returned as is so
        // callers can pick their own fallback.
        String listeningTo = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        
        return listeningTo;
    }

    /**
     * The share entry is pinned to the action bar or removed; the refresh entry is kept only while
     * refreshNeeded, and its reference is stored for the animation, which starts here if it was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set result to true; anything left false, including both shuffle items, goes on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.repeat_mode_off: {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        }

        case R.id.repeat_mode_single: {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        }

        case R.id.repeat_mode_all: {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        }

        // Jumping to the current track only shows the no_current_track message.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        }

        // Share text: from the service when it has a track, using its now-playing text unless that
        // is the no_track placeholder and appending the uri of a remote item; otherwise from the
        // playlist's current item; if both yield nothing, the app-name fallback is used.
        case R.id.share: {
            String nowPlayingText = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The service's text is used as the track line inside listening_to; the no_track
                // placeholder is never shared.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                
                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(currentItem);
            }
        
            // Example: with no track anywhere, the shared text is listening_to filled with the
            // app's name.
            String listeningTo = nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            result = true;
            break;
        }

        // Refresh saves the scroll position and playback state first, so refreshPlaylistView can
        // scroll back to the same row after the expanded playlist arrives.
        case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            
            // Two events are sent, one labelled with this screen and one without a label.
            Analytics.trackEvent("Radio", "Refresh", "Radio193854");
            Analytics.trackEvent("Radio", "Refresh", null);
            result = true;
            break;
        }
        
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio193854.this,
                        audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the header and appends a suffix, giving radio_event.
     */
    private static String getEventName() {
        String eventHeader = "Radio";
        return eventHeader.toLowerCase() + "_event";
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here stores the visible row and track while the activity is still intact; onStop
        // separately saves a generated playlist.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // The track info task is cancelled and the item dropped before teardown, so a load in
        // progress is not kept going for a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refills the dialogs each time they are shown: the track info dialog from the trackInfo
     * fields, and the progress dialog by starting the loader for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Filling is skipped when the dialog is not marked showing or its view was never
            // inflated.
            if (!trackInfoShowing || trackInfoView == null) {
                break;
            }

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A missing or empty title shows the track_has_no_title text.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                titleView.setText(title);
            }

            // Each optional field follows one pattern: a non-empty value shows its heading,
            // divider line and text, while an empty or null value hides all three, so no empty
            // section is left in the dialog.
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, when the scroll view knows its
                    // content height; scrolling earlier could leave it at the top.
                    final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
            break;
        
        // Chooses the loader for trackInfoItem. Live streams use StreamInfoTask unless the URL
        // last failed, in which case empty stream info is shown at once; assets load from an
        // AssetFileDescriptor; anything else goes to RemoteInfoTask. A null item posts an error
        // toast and an analytics event.
        case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem item = trackInfoItem;
            
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.LoadListener infoListener = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadTrackInfoHtml = url;
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    }
                    break;
                }

                trackInfoItem = item;
                // For media metadata the callback clears the load state, removes the progress
                // dialog and fills the fields, using empty artist, album and year when metadata is
                // null and always an empty stream section.
                MetadataCallback infoListener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        showDialog(DIALOG_TRACK_INFO);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                };

                if (item.isAsset()) {
                    MetadataLoadTask loadTask = new MetadataLoadTask(infoListener);
                    trackInfoTask = loadTask;
                    try {
                        String assetPath = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the uri as the asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        loadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio193854.this, R.string.error_getting_track_info_msg,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String msg = getString(R.string.error_getting_track_info_msg_no_audio_item);
                            Toast.makeText(Radio193854.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
        
        default:
            return;
        }
    }

    /**
     * The task fields are cleared at once; the rest is posted to the handler so the dialogs and
     * fields change on the main thread, whichever thread the listener calls from.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    String shoutcast = "";
                    
                    // getEmptyStreamInfo is compared by reference, so only that shared empty
                    // object takes the title-only path; real info adds the song title and a block
                    // of server statistics.
                    if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
                        String eol = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // Example: item title "Station" and song "Tune" give "Station", a blank
                        // line, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = title.length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;

                        // A status of 0 shows offline and any other value online; each statistic
                        // becomes one line of the stream section.
                        String stats = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcast = stats + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html"
                            : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last failing one; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        String html = url;
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the state that onCreate reads back under the same keys. The scroll offset is taken
     * from the live view only while the dialog is shown; otherwise it is not stored and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three local receivers; onStop
     * undoes each step, so the activity listens only while started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The request flag blocks a second bind before onServiceConnected arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null,
                    Radio193854.this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag is set at bind time, so onStop unbinds even if the connection has not
            // arrived yet.
            cacheServiceBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Each receiver is created only when its field is null, so a repeated onStart without
            // onStop does not register it twice.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes right away for a service that is already connected; a new connection refreshes
        // in onServiceConnected.
        refreshPlaybackUi();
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
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist with repeat
     * off and the saved shuffle mode, sync it with the service and redraw; LOADED also saves it
     * and refreshes the playback UI, while EXPANDED stops the refresh animation. NOT_LOADED falls
     * back to expanding the playlist, and an expanding error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // playlist shown until now: the new playlist is handed over only if the service
                // has none or already plays this one.
                boolean startPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Need playlist settings
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();

                Playlist loaded = Radio193854_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                
            } else if ("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Need playlist settings
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();

                Playlist loaded = Radio193854_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAYER_TYPE;
                    }
                }

                // The animation is stopped even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not declare.
                    PlaylistStatus dataStatus = PlaylistStatus.valueOf(status);
                    switch (dataStatus) {
                    case ERROR_LOADING:
                        break;
                        
                    case ERROR_SAVING:
                        break;
                        
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * activity's playlist; broadcasts arriving at any other time are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop blinking, and Preparing
                // also resets the bar and time to 0:00. Stopped resets progress and blanks the
                // title unless it is the no_track text; Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives as SEEK_POSITION, 0 when missing, and is shown on the seek
                // bar and as text through TimeFormatter.
                int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a text arriving while the service is
                // stopped and the title is not the placeholder blanks the title instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Undoes onStart: saves a generated playlist unless a save is running, cancels the cache sync,
     * unbinds both services, unregisters the receivers, stops the progress loop and blinking,
     * drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // Save playlist if it's a generated playlist
        if (playlistExpandable && !Radio193854_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind flags are reset only if a bind was requested or made.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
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

        // The progress loop and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();

        // Dropping these cached views makes setTrackTitle and resetProgress look them up again
        // next time.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Back from the write-settings screen: with the permission now granted, the stored request
     * continues to the storage-permission step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTIVITY_RESULT_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate for setting a sound. Without WRITE_EXTERNAL_STORAGE the permission is requested,
     * after a rationale dialog if Android asks for one, using the type as request code; with it,
     * the track is set at once and the pending request cleared.
     */
    private void requestPermissionThenSet(final int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code comes from pendingPermissionType, set at the start
                            // of this method, so the result maps back to the chosen sound type.
                            ActivityCompat.requestPermissions(Radio193854.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, 
                                    pendingPermissionType);
                            break;
    
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, 
                        requestType);
            }

        } else {
            switch (requestType) {
            case PERMISSION_RESULT_RINGTONE:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_RESULT_NOTIFICATION:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_RESULT_ALARM:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the sound type and the track comes from pendingTrackIndex. A denied or
     * empty result sets nothing, and the pending request is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RESULT_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_RESULT_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_RESULT_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Let superclass handle everything other than
                // requests for runtime permissions
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone when the type is a ringtone; each failure shows its own toast. On
     * success SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (this.playlist != null) {
                boolean validTrackIndex = this.playlist.isValidIndex(trackIndex);
                AudioItem item = validTrackIndex ? this.playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio193854.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; setAsRingtoneOrSound, its only caller, receives
     * only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws.
     */
    private String getSoundTypeLabel(int type) {
        int msgId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            msgId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            msgId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            msgId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        String label = getString(msgId);
        return label;
    }

    /**
     * Private preferences file holding the shuffle and repeat mode names written by
     * setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Picks the shuffle mode in order: the name saved in preferences, the playlist's mode, the
     * service's mode, and finally SEQUENTIAL. Example: with no saved name and no playlist but a
     * service in SHUFFLE, SHUFFLE is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Applies the mode to both the activity's and the service's playlist, so either one follows
     * it, then stores the name; commit writes it synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToastMessage(message);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to the activity's playlist,
     * and its name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToastMessage(message);
        }
    }

    /**
     * Reuses one toast created with empty text; a null or empty message shows nothing.
     */
    private void showToastMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }
    
    /**
     * Stores the first fully visible row, the playlist's playback state and current index in the
     * activity's own preferences; refreshPlaylistView scrolls back to listIndex. When no row is
     * fully visible the index -1 is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == -1) {
            firstVisibleIndex = 0;
        }
        
        // Save information for restoring state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service plays the same
     * playlist; the broadcast receiver and the playback UI use it to ignore other playlists.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null) {
            return false;
        }

        boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so it counts as available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.ok_button, onClickListener)
        .setNegativeButton(R.string.cancel_button, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    /**
     * First gate for setting a sound: stores the request, then asks the user to open the system
     * WRITE_SETTINGS screen for this package. The screen's result returns to onActivityResult
     * under ACTIVITY_RESULT_WRITE_SETTINGS, where the request resumes; declining clears it.
     */
    private void requestWriteSettingsThenSet(final int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                            startActivityForResult(intent, ACTIVITY_RESULT_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same layout as in onCreate.
        super.onDelayedAdLoad();
        // Set up ads
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Exactly one of play and pause is made visible: pause only when playing is true and this
     * playlist is active, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean targetPlaying = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (targetPlaying) {
                playButton.setVisibility(View.GONE);
            } else{
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (targetPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Stopping also forces the time visible, so a blink that ended on the hidden phase does not
     * leave it hidden; without the time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * With a menu item its action view is expanded at once and the pending flag cleared; with none
     * yet, refreshSpinning is set so onCreateOptionsMenu starts the animation when the menu is
     * built.
     */
    private void updateRefreshMenuItem() {
        boolean useFakeProgress = refreshMenuItem == null;
        if (!useFakeProgress) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshSpinning = useFakeProgress;
    }

    /**
     * Collapses the action view if present and clears the pending flag, so a later menu rebuild
     * does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Syncs the controls with the service when it plays this playlist: the title if its view is
     * not cached, the position text, the play and pause buttons, and a progress tick one second
     * later while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {

            // Update current position (if playing)
            boolean initialized = audioService.hasTrack();
            if (initialized) {
                if (trackTitleView == null) {
                    String statusText = this.audioService.getNowPlayingText();
                    setTrackTitle(statusText);
                }

                // Load current track and start updating progress
                int currentTime = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                String timeRemainingText = currentTime != -1 ? TimeFormatter
                        .format(currentTime) : "0:00";

                setTimeText(timeRemainingText);

                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (timeCurrentView != null) {
                        // Earlier posts are removed first, so repeated refreshes keep a single
                        // progress loop.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                String timeRemainingText = "0:00";
                setTimeText(timeRemainingText);
            }

            // Update buttons
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Once a second while the service plays, writes the position to the seek bar and time text and
     * reposts itself; it stops when playback stops or the service is gone.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            int currentSeekPosition;
            String timeRemainingText;
            if (seekBar != null) {
                currentSeekPosition = audioService.getPosition();
                if (currentSeekPosition != -1) {
                    seekBar.setProgress(currentSeekPosition);
                    timeRemainingText = TimeFormatter.format(currentSeekPosition);
                } else {
                    seekBar.setProgress(currentSeekPosition);
                    timeRemainingText = "0:00";
                }

                setTimeText(timeRemainingText);

                boolean playing = audioService.isPlaying();
                // The next tick is posted on the seek bar, or on the time view when there is no
                // bar.
                if (playing) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                currentSeekPosition = audioService.getPosition();
                if (currentSeekPosition != -1) {
                    timeRemainingText = TimeFormatter.format(currentSeekPosition);
                } else {
                    timeRemainingText = "0:00";
                }

                setTimeText(timeRemainingText);

                boolean playing = audioService.isPlaying();
                if (playing) {
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * statusText is updated even when the title view cannot be found, so the text survives for the
     * saved state.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private void setTimeText(String timeRemainingText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeRemainingText);
        }
    }

    /**
     * Makes dataIndex current and, when the adapter has an item there and the service exists,
     * hands the playlist to the service and sends a play intent for that index. The title view is
     * dropped so refreshPlaybackUi rewrites the title; when not bound yet, the same intent is used
     * to bind and the UI refreshes in onServiceConnected.
     */
    private void playTrackAt(int dataIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(dataIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(dataIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = DEFAULT_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio193854.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", dataIndex);

            startService(intent);

            trackTitleView = null;
            
            if (!serviceBound) {
                // Launch service
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The playlist is not put in the intent; it is placed with
     * Radio193854_PlaylistManager.setCurrentPlaylist just before the SAVE intent, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.action.SAVE", null,
                Radio193854.this, Radio193854_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio193854_playlist.json");
        Radio193854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track when both refer to the same data
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlayer = audioService.getPlaylist();
            if (currentPlayer != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches but is the same playlist, the
                // service's track is looked up in the new list: its current index if that row
                // still holds the playing item, otherwise a search by item and then by uri.
                // Example: the service on index 4 with that item now at index 2 in the new list
                // yields 2.
                if (!currentPlayer.matches(playlist)) {
                    if (!currentPlayer.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int matchingIndex = currentPlayer.getCurrentIndex();
                    if (matchingIndex == -1
                            || !AudioItem.areSame(currentPlayer.getItem(matchingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchingIndex = newPlaylist.indexOf(currentItem);
                            if (matchingIndex == -1) {
                                matchingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            matchingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(matchingIndex)) {
                        newPlaylist.setCurrentIndex(matchingIndex);
                    }
                }

                // The service's playback state is copied so the new playlist reports the same
                // state to the UI.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = DEFAULT_PLAYER_TYPE;
        }
    }

    /**
     * Installs or updates the adapter, scrolls to the row saved by savePlaybackState, then handles
     * pending auto-play once both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        
        // The adapter is created once, with this activity as click and menu listener; later calls
        // only swap in the current playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193854));
        } else {
            AudioListAdapter a = (AudioListAdapter) this.recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // Reset scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Resume playback (including position in audio track)
        if (playlist != null && audioService != null) {
            // A specific track from the launching intent is tried once and then cleared, whether
            // or not it started.
            if (autoPlayTrackIndex >= 0) {

                // Playback of a track was previously requested
                boolean playlistServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist. Example: paused on this same playlist, nothing
                // starts and the paused track is kept.
                if (audioService.isStopped()
                        || audioService.isPaused()
                            && !playlistServicePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                                    
                autoPlayTrackIndex = -1;
            } else {
                // With nothing pending, return without touching the flags.
                if (!autoPlayPending) {
                    return;
                }

                // Playback requested (first time in)
                boolean playlistServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused()
                            && !playlistServicePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gives the manager an empty playlist carrying path, shuffle mode, repeat off and id, then
     * sends EXPAND with the resource array ids, the file name and the save-after-expanding flag;
     * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast. The refresh animation
     * starts at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Radio193854_PlaylistManager.class);

        // Create a playlist for expansion
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio193854/radio_playlist_378077_396765_193854";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio193854_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio193854_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio193854_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio193854_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio193854_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193854_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a generated playlist is revisited: an EXPANDED status expands again, a SAVED status
        // reloads the file with a one-day age limit, and other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio193854_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file within maxAge; PlaylistManagerReceiver
     * adopts a PLAYLIST_LOADED result and turns PLAYLIST_NOT_LOADED into an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio193854.PlaylistManager.action.LOAD", null,
                Radio193854.this, Radio193854_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio193854_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarSecondaryColor) {
        // A swatch of -1 means none, leaving the controls' background as it is; the secondary
        // color is passed on either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(toolbarSecondaryColor);
    }

    /**
     * -1 means use the toolbar theme's primary color, kept unchanged if the theme attribute does
     * not resolve; any other value is used as given. The accent is derived from the theme with
     * that color as fallback, and the play, pause and stop icons and both texts are tinted with
     * toolbarColor.
     */
    private void applyToolbarColor(int toolbarSecondaryColor) {
        int themeResId;
        if (toolbarSecondaryColor == -1) {
            themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            toolbarColor = toolbarSecondaryColor;
        }

        toolbarAccentColor = toolbarColor;
        themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), toolbarColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the
     * service's cached path for it.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Radio193854 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage counts as readable when mounted read-write or read-only.
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean active = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
                    // Against another playlist the current item is AudioItem.empty(); every use of
                    // isCurrent below is paired with active, so no row counts as current then.
                    AudioItem currentItem = active ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // File check: a row marked cached whose file is gone or unreadable
                                // is unmarked; a DOWNLOADED row not yet marked is marked cached if
                                // its file exists, otherwise set to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows are queued again when downloads are allowed and the
                                // item can be downloaded; a PLAYING or STREAMING row that is not
                                // the service's current track is set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change in any
                            // other state.
                            if (active && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file check runs; changed is set for any
                    // row whose cache entry was updated.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
