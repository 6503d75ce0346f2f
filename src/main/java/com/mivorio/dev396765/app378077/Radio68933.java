/*
 * Shows a list of radio and audio tracks and lets the user play, download, share, inspect or set
 * them as sounds. Playback runs in a bound AudioService, which this activity drives with start
 * intents; the service's local broadcasts then update the title, time, seek bar and play/pause
 * buttons. A second bound service, AudioCacheService, holds each item's download state, and
 * TrackMetadataTask checks that state against files on storage and against the service's current
 * item. Expandable playlists are built, loaded and saved by Radio68933_PlaylistManager through
 * LOAD, EXPAND and SAVE intents, and their results come back as broadcasts to
 * PlaylistManagerReceiver. Service bindings and receivers are set up in onStart and torn down in
 * onStop, so service handles and broadcasts are only live between those two calls.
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
 * Handles its own control buttons and the adapter's track clicks and context menus. Context menu
 * entries carry the track position as the item id and the action as the group id, and
 * onContextItemSelected dispatches on that group.
 */
public class Radio68933 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the parent under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the last background color reported by onToolbarSwatchReady. It is only replaced when
     * that color is not -1, and it becomes the music_controls background.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * as "StatusText" and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;

    /**
     * These fields fill the track-info dialog (id 2). The metadata callback or setTrackInfo writes
     * them, onSaveInstanceState stores them, and onPrepareDialog puts them back into the views.
     * showingTrackInfo drops to false when the dialog's OK button is pressed or the dialog is
     * cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description. It is read from the scroll view when state is
     * saved, restored after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    // Views
    private View trackInfoView;

    // AsyncTasks
    private TrackMetadataTask metadataTask;
    /**
     * The running lookup behind the getting-info dialog (id 3), or null when none runs. Cancelling
     * that dialog and onDestroy both cancel it and clear it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * The item whose info dialog 3 is loading. It is parcelled as "GettingTrackInfo", so after
     * recreation onCreate finds it and dialog 3 can be prepared again for the same item.
     */
    AudioItem pendingItem;
    /**
     * Holds the URL whose stream lookup last failed with ERROR_HTTP or ERROR_BAD_HTML, so the same
     * URL is not fetched again. It is volatile, so a write made on another thread is seen by later
     * readers.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when both
     * are the same playlist, or by the PlaylistManager's result after a load or an expand.
     */
    private Playlist playlist;
    /**
     * When true, the playlist comes from the PlaylistManager, onStop saves it, and onRestart may
     * refresh or reload it. The flag survives recreation through "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to play once a service and playlist are available. onCreate resets it to
     * false, and every place that acts on it clears it, so it fires at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner should run but the menu item does not exist yet.
     * onCreateOptionsMenu starts the spinner when this is set.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set for expandable playlists and removed
     * from the menu otherwise.
     */
    private boolean needRefresh;
    /**
     * The refresh action once the menu exists, or null before that or when the action was removed.
     * The spinner helpers check it for null.
     */
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private PlayerType playbackPrefs = PlayerType.STREAM;

    private TextView trackTitleView;

    private TextView currentTimeView;
    /**
     * One Toast is kept and reused by showToast, so each new message replaces the text of the
     * previous one instead of creating a new toast.
     */
    private Toast toast = null;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once through
     * AppInfo, and the share fallbacks use it.
     */
    int appNameResId = -1;
    /**
     * Color for the play, pause and stop icons and the title and time texts. It keeps this initial
     * value until applyToolbarColors resolves a theme color or receives an explicit one.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is true from
     * bindService until onStop. Together they stop onStart from binding twice, and they let onStop
     * unbind even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these three flags gates both the context menu entry for its sound type and the
     * handling of that entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the per-track share entry in the context menu. shareMenuVisible decides
     * whether the toolbar share action is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Toggled on every blinkAnimator tick to alternate the time view between shown and hidden.
     */
    private boolean statusTextBlink = false;

    private AudioService audioService;
    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper and
     * the runnables posted to it touch views safely.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track position to start from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or updateRecyclerAdapter uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission grant, both -1 when nothing waits. Every grant, denial and cancel path resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value, so it is true before the connection arrives.
     * onServiceDisconnected and onStop clear it.
     */
    private boolean audioCacheBound;

    private TrackInfoTask cacheTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio68933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Connection to AudioService. On connect it syncs the playlist between the service and this
     * activity and starts any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef. The
            // null checks below allow for that read giving no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before the playlist handoff, so the controls show the service's
            // current state even when this activity's playlist is not the one playing.
            refreshPlayerUi();
            if (audioService != null) {
                // If the service is paused on this playlist when the connection arrives, blinking
                // starts so the paused time flashes as it does after a Paused broadcast.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets this activity's playlist
                    // with autoplay off, so connecting alone does not start playback.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }

                    // A specific autoPlayTrack wins over autoPlayPending. Both are cleared after
                    // use so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connect names the cache files and starts a
     * TrackMetadataTask, which needs the bound cache service and so can only start here.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68933_cache.dat");
            metadataTask = new TrackMetadataTask(Radio68933.this);
            metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Drops the cache task reference when the cache service goes away.
            cacheTask = null;
        }
    };

    /**
     * Each tick flips currentTimeView between VISIBLE and INVISIBLE. It is started on pause, and
     * every stop of it is followed by forcing the view VISIBLE so the time never stays hidden.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (statusTextBlink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusTextBlink = !statusTextBlink;
            }
        }
    });

    /**
     * Shows the playback position and reposts itself every 1000 ms while the service reports
     * isPlaying. When playback stops, the next tick does not repost, so the loop ends by itself;
     * onStop also removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the text then shows
                    // "0:00" instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through currentTimeView instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores saved state, then either asks the PlaylistManager for
     * the playlist or builds a static one from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio68933_activity_title);

        // The music_controls stub is replaced by radio_controls. If inflation gives no view, the
        // stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID lets the inflated layout keep its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached. This activity becomes its click
        // listener, and onClick dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not resize the list itself,
        // which saves layout passes on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // startTask becomes true when the info dialog was open or a lookup was pending. It then
        // picks a max age of 0 for loadPlaylist instead of 86400000 ms (24 hours).
        boolean startTask = false;
        if (savedInstanceState != null) {
            // The keys read here mirror those written in onSaveInstanceState; a rename in one
            // place must be made in both.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startTask = this.showingTrackInfo;
            this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable gives null when no lookup was pending, which keeps startTask false
            // unless the dialog was showing.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            startTask = startTask || this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back only when one was saved, so a fresh title view is not
            // cleared to null.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The default of -1 means no autoplay when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean notificationTrigger = intent.getBooleanExtra("fromNotification", false);
        }

        // onCreate always resets autoPlayPending, so on this path only an explicit AutoPlayTrack
        // extra can start playback.
        autoPlayPending = false;

        // The playlist is only set up here when the manager is not busy loading or expanding. When
        // it is busy, its coming broadcast supplies the playlist.
        if (!Radio68933_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio68933_track_types, R.array.Radio68933_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The loaded playlist arrives later through the PLAYLIST_LOADED broadcast, and
                // needRefresh keeps the refresh action in the menu.
                loadPlaylist(showingTrackInfo || startTask ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built at once from the track resource arrays, so
                // the adapter can be installed without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68933/radio_playlist_378077_396765_68933";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this,
                        R.array.Radio68933_track_files,
                        R.array.Radio68933_track_titles,
                        R.array.Radio68933_track_descriptions,
                        R.array.Radio68933_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, the same id refreshPlaylist gives its own
                // build.
                trackBuilder.id = Radio68933.this.getClass().getName();
                this.playlist = trackBuilder.build();

                updateRecyclerAdapter();
            }
        } else {
            // On a fresh start both flags are recomputed. After recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                this.needRefresh =
                        this.playlistExpandable =
                                Playlist.isExpandable(
                                        this, R.array.Radio68933_track_types, R.array.Radio68933_track_files);
            }

            // During an expand the spinner is requested. Since the menu usually does not exist
            // yet, this sets progressWhenReady and onCreateOptionsMenu starts the spinner later.
            if (Radio68933_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // No automatic volume controls, force it to media.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start ads.
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors resolve the color from the toolbar theme attribute.
        applyToolbarColors(-1);
    }

    /**
     * Cancels any info lookup and drops the service reference. Unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position and playlist state each time the activity leaves the foreground, so
     * updateRecyclerAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded, so
     * repeated onStart calls without an onStop do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference on every start, so a change made elsewhere is picked up
        // when the user returns.
        this.playbackPrefs = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Start the AudioService.
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this,
                    AudioService.class);
            // The PLAYER_TYPE extra is 3, the same value this activity writes to
            // audioService.playerType everywhere else.
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // If bindService returns false the flag stays false, and the next onStart tries again.
            audioCacheBound = this.bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // Covers state, now-playing text, position, track change and error broadcasts.
            // AudioServiceReceiver handles them only while the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // The ringtone service reports success or failure through these two actions.
        if (this.ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Listens for the PlaylistManager's load, not-loaded, save, expand and error results.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // audioService may still be held from before onStop, so the controls can be filled before
        // the new connection arrives.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart in reverse: saves the playlist, cancels the cache check, unbinds, unregisters
     * the receivers, stops the updater and the blinking, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is idle, so a save does not overlap one that
        // is already running.
        if (playlistExpandable) {
            if (!Radio68933_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbind from the AudioService.
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding while only serviceBinding is set also cancels a connection that has not
            // arrived yet.
            this.unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (audioCacheBound) {
            this.unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }

        // Unregister for broadcast notifications from AudioService.
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkAnimator != null && currentTimeView != null) {
            blinkAnimator.stop();
            // The time view is forced visible so blinking cannot leave it hidden after the stop.
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clearing trackTitleView makes the next refreshPlayerUi write the now-playing text again,
        // because it only sets the title when the view is not cached.
        this.trackTitleView = null;
        this.seekBar = null;

        // The spinner is hidden on stop so it is not shown running when the activity comes back.
        hideRefreshSpinner();
    }

    /**
     * For expandable playlists, a finished expand is run again and a saved playlist is reloaded
     * with a 24-hour max age. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio68933_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // The key is left out when no lookup is pending, so onCreate reads null.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise the last
        // value is kept.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being kept across a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is not used;
     * the permission is read fresh with canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    // On a grant, the action goes on to applyRingtoneType, which may still need
                    // the storage permission.
                    applyRingtoneType(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives "radio_event", built by lowercasing "Radio" and adding "_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio".toLowerCase()) + "_event";
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);

            String eventName = getAnalyticsEventName();
            String trackName = getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio68933");
        }
    }

    /**
     * Builds a row's context menu, with the position as item id and the action as group id: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // The info entry is only offered when the row has an item. Without one, the
                    // menu shows a generic header.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // The ringtone entry is also hidden on devices that report no phone type.
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Picks the control color and tints the control views with it. A color of -1 means: take the
     * primary color of the toolbar_theme style, or keep the current color when that attribute is
     * not set.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes));
            }
        } else {
            toolbarThemeColor = color;
        }

        // The tint starts as the control color and becomes the theme's accent color when a toolbar
        // theme is set; the theme color is passed as the accent fallback.
        toolbarTint = toolbarThemeColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes), toolbarThemeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces all of its pixels with the
            // chosen color.
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarThemeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarThemeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls background as it is. The theme color is passed on,
     * and -1 there makes applyToolbarColors resolve the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarThemeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarThemeColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 gets its views filled from the trackInfo fields. Dialog 3 starts the lookup that
     * will later replace it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: /* Dialog id TRACK_INFO */
            {
                // Views are only filled while showingTrackInfo is set and the dialog view exists
                // from onCreateDialog.
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty or null title shows the track_has_no_title text instead.
                            titleTextView.setText(
                                    this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                                            ? this.trackInfoTitle
                                            : getString(R.string.track_has_no_title));
                        }

                        // Each section, here artist, is shown with its heading and divider when
                        // the text is non-empty, and hidden entirely (GONE) otherwise. Album,
                        // year, the trackInfoShoutcast block and description follow the same
                        // pattern.
                        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View line = this.trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.album_heading);
                        line = this.trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.year_heading);
                        line = this.trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.description_heading);
                        line = this.trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the description text has
                                // been laid out; scrolling earlier would be clamped to the old
                                // content height.
                                final ScrollView scrollView =
                                        (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, Radio68933.this.trackInfoScrollY);
                                                }
                                            });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Starts the lookup for pendingItem. Live streams use StreamInfoTask unless their URL
            // last failed, assets use MetadataLoadTask, and other items use RemoteInfoTask.
            case 3: /* Dialog id GETTING_TRACK_INFO */
            {
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    if (item.type.isLiveStream()) {
                        // If uri U last failed with an HTTP or bad-HTML error,
                        // lastBadTrackInfoHtml equals U, so the request is skipped and empty
                        // stream info is shown at once.
                        if (isNewBadTrackInfo(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two error codes are remembered; other failures
                                    // allow another attempt next time.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadTrackInfoHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        pendingItem = item;
                        // Replaces dialog 3 with dialog 2. The artist, album and year come from
                        // the metadata, or are empty strings when there is none, and the
                        // trackInfoShoutcast text is empty for non-stream items.
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                trackInfoTask = null;
                                pendingItem = null;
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
                        if (item.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is put in front of the asset path,
                                // so folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. In that case the item's own title and
                                // description are shown.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // Posted so dialog 3 is removed after onPrepareDialog returns, not
                                // from inside its own prepare call.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // This should not happen.
                    if (handler != null) {
                        // With no item to look up, dialog 3 is removed on the next main-loop turn
                        // and an error event is logged.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts, but only while the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore unless our current playlist is the current audio service playlist.
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for a missing or
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button, stops blinking and resets the time,
                    // because a new track is starting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop, the title is cleared unless it already reads no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Playing refreshes everything from the service, which also restarts the
                        // position updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;
                    default:
                        break;
                }
                // The whole list is redrawn because row appearance depends on playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0.
                int position = 0;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track, matching the Stopped branch.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the PlaylistManager's results. A loaded or expanded playlist replaces the current
     * one and is synced with the service; a playlist that was not loaded starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updatePlayer = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This is decided before the playlist is replaced, so it tells whether the
                    // service holds no playlist or the playlist being replaced.
                    updatePlayer = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist p = Radio68933_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // Repeat is reset to OFF and shuffle taken from the saved preference, so a
                    // loaded playlist does not bring back its stored modes.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    // A freshly loaded playlist is saved again at once through the manager.
                    savePlaylist();

                    if (updatePlayer) {
                        // updatePlayer can only be true when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkAnimator != null) {
                                    blinkAnimator.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist was loaded, it is built instead through an expand.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, without the save, since refreshPlaylist asks for a save
                // after expanding. The spinner is hidden even when no playlist came back.
                boolean updatePlayer = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updatePlayer = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist p = Radio68933_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if (!"com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus; valueOf throws for an unknown name.
                // Only an expand error hides the spinner.
                String statusString =
                        intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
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
     * Runs in the background to reconcile the cache service's per-item state with files on storage
     * and with the player's current item. It returns whether anything changed.
     */
    final class TrackMetadataTask extends AsyncTask {
        Radio68933 activity;

        public TrackMetadataTask(Radio68933 activity) {
            this.activity = activity;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean itemsChanged = false;
            // The playlist and service are read once at the start, so changes to the activity
            // during the run are not seen.
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage counts as readable when it is mounted read-write or read-only.
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    AudioItem currentItem =
                            isCurrentPlaylist ? currentService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // The loop checks for cancellation on every item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only items the cache already knows are checked.
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only while storage is readable and
                                    // the cached file exists. Otherwise it is cleared.
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(path, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again while downloads are allowed, but
                                // only downloadable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (isCurrentPlaylist && isCurrent) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                path, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, because there is no current item
                    // to compare against.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(path, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * Null or empty file names count as missing. Otherwise the path comes from the cache service
     * and is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio68933.this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the type and track, then asks the user. OK opens the write-settings screen with
     * request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsThenApply(int type, int which) {
        pendingRequestCode = type;
        pendingPermissionTrack = which;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names the app whose write-settings switch the
                                // screen shows.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK, and a cancel, forget the pending
                                // request.
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The pending pair is set again because a storage permission request reports back only through
     * onRequestPermissionsResult, which reads pendingPermissionTrack as the track position.
     */
    private void applyRingtoneType(int type, int which) {
        pendingRequestCode = type;
        pendingPermissionTrack = which;
        // Without storage permission, a rationale dialog or the system prompt comes first. The
        // request code is the type, so onRequestPermissionsResult can map 1, 2 and 3 back to a
        // sound type.
        if (ContextCompat.checkSelfPermission(
                Radio68933.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(
                                                Radio68933.this, permissions, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage permission, groups 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION
            // and TYPE_ALARM, and the pending pair is cleared.
            switch (type) {
                case 1:
                    setAsRingtone(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(which, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Handles stop, refresh, go-to-current-track, shuffle, repeat and share. A case that leaves
     * result false passes the item on to the superclass, and so do the shuffle cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the refresh so it can be restored once the new
                // playlist is shown.
                savePlaybackState();
                refreshPlaylist();

                String eventName = getAnalyticsEventName();
                String trackName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68933");
                Analytics.trackEvent("Radio", "Refresh", null);

                result = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat changes need a playlist; without one, the item passes on to the
                    // superclass.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.share: {
                // While a track is loaded, the text is listening_to with the now-playing text,
                // followed by a space and the uri for remote items. For example, now-playing
                // "Song" with remote uri U gives listening_to("Song") + " U".
                String str = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            str = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (str.length() > 0) {
                                str += " ";
                            }
                            str += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    str = describeTrack(playlist.getCurrentItem());
                }

                // If nothing could be described, the share says the user is listening to the app
                // itself.
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(intent);

                result = true;
                break;
            }
            default:
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return result;
    }

    /**
     * Context menu actions, with the item id as the track position and the group id as the action.
     * Each handled group returns true even when its feature flag is off, so the superclass never
     * sees it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            default:
                return super.onContextItemSelected(item);
            // Groups 1 to 3 set a sound type, going through the write-settings permission first
            // when it is missing.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneType(1, index);
                    } else {
                        requestWriteSettingsThenApply(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneType(2, index);
                    } else {
                        requestWriteSettingsThenApply(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneType(3, index);
                    } else {
                        requestWriteSettingsThenApply(3, index);
                    }
                }
                return true;
            // Shares the chosen row's description, falling back to the app name when the row
            // describes as empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String trackName = describeTrack(item2);
                            if (trackName.length() == 0) {
                                trackName =
                                        getString(
                                                R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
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
            // Stores the item and shows dialog 3, whose prepare step starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            case 14:
            case 15: {
                playTrack(index);

                String eventName = getAnalyticsEventName();
                String trackName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68933");

                return true;
            }
            // Pause, like stop in group 17, only applies when the service plays this playlist and
            // the chosen row is its current track.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            boolean isCurrentTrack = playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent =
                                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            boolean isCurrentTrack = playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent =
                                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Resets saved progress to 0. For the playing track the player is also released first,
            // and any reset redraws the list.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean updateDisplay = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updateDisplay = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updateDisplay = true;
                        }
                        if (updateDisplay) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            // Queues a download. Live streams and non-downloadable items are skipped, and an
            // intent with AUTOPLAY false is used when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;
            // Deletes the cached file, through the bound service or else a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            // Downloads a track and then plays it, through a PendingIntent that carries the PLAY
            // request with track, player type, playlist id, manager prefix and optional title.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                            return true;
                        }
                        // Each request code comes from IdGenerator. With flags 0, a matching
                        // PendingIntent that already exists would be returned with its old extras,
                        // so a fresh code keeps each one distinct.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        Intent playIntent =
                                new Intent(
                                        "com.mivorio.dev396765.app378077.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68933_PlaylistManager.getPrefix());

                        if (itemTitle != null) {
                            if (!itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", itemTitle);
                            }
                        }

                        // A nested PendingIntent lets the playlist be loaded from the saved JSON
                        // file when the play request runs.
                        Intent playlistIntent =
                                Radio68933_PlaylistManager.createLoadIntent(this, "Radio68933_playlist.json");
                        playIntent.putExtra(
                                "com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        playlistIntent,
                                        0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                this.startService(intent);
                            }

                            String eventName = getAnalyticsEventName();
                            String trackName = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68933");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                return true;
        }
    }

    /**
     * Dialog 2 inflates the info view and keeps it for onPrepareDialog. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    // removeDialog discards this instance, so the next
                                    // showDialog(3) creates a fresh one and prepares it anew.
                                    removeDialog(3); /* Dialog id DIALOG_GETTING_TRACK_INFO */
                                }
                            }
                        });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action is shown as a toolbar icon or removed. The refresh action is kept only when
     * needRefresh is set, and a spinner waiting in progressWhenReady is started once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again when the delayed ad load fires.
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Control button clicks. Previous and next go to the service when it plays this playlist;
     * otherwise they move only the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts from its current index,
                    // or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String trackName = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68933");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A
                // missing playlist or mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * value.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Starts SetRingtoneService for the item. It needs mounted storage, a playlist, a valid
     * position and an item that is not a live stream.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Without telephony only TYPE_RINGTONE is refused; notification and alarm
                        // sounds still go ahead.
                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current index is set before the adapter is read. Nothing plays unless both the adapter
     * row and the service exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Start/bind to audio service and play an item at the selected position.
                Intent intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing trackTitleView makes refreshPlayerUi write the new track's title.
                trackTitleView = null;

                // When not yet bound, the same play intent is also used to bind, and
                // onServiceConnected later refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    // If service is already bound, refreshPlayerUi won't be called in onServiceConnected.
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then posts the switch from dialog 3 to dialog 2, so callers
     * off the main thread still update views on it.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the info fields for a stream. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastInfo;
        // Stream details are built only for real metadata, not for the object getEmptyStreamInfo
        // returns, compared by reference.
        if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
            String lineSeparator = System.getProperty("line.separator");
            // Station "S" with song "T" gives the title S, two line separators, then T; an empty
            // song title leaves just S.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate, joined by line separators with none at the end.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Callers have already set playlist to newPlaylist, so this compares the service's
                // playlist with the new one. A different playlist returns early, and the service
                // keeps its own.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item
                    // playing. Otherwise the new list is searched by item and then by uri. For
                    // example, if the item playing is at position 5 of the new list, index 5 is
                    // used.
                    int index = current.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows show the real
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the shuffle mode on this playlist and the service's playlist, then saves it under
     * PLAYLIST_MODE. commit writes at once, so getPlaylistShuffleMode sees the new value.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        AudioService service = audioService;
        Playlist p = service != null ? service.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // A null message, as passed from the options menu, shows no toast.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and this playlist and saves it under REPEAT_MODE. The
     * playlist builders still start with OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // Show pause while this playlist is playing, play otherwise.
        boolean updatePendingDownload = show && isPlayingCurrentPlaylist();

        // Each button is looked up only when not cached yet.
        ImageButton imageView = this.playButton;
        if (imageView == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (updatePendingDownload) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        imageView = this.pauseButton;
        if (imageView == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (updatePendingDownload) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state and current track. updateRecyclerAdapter reads listIndex back to restore
     * the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Named preferences for shuffle and repeat modes, separate from the activity's own
     * getPreferences file.
     */
    private SharedPreferences getPlaybackPrefs() {
        return this.getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A saved mode name wins, then this playlist's mode, then the service's, and finally
     * SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes. A grant sets the pending track, an
     * empty result (an interrupted request) does nothing, and the pending pair is cleared on every
     * path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Null gives false. Any other URL gives true unless it equals the one that last failed.
     */
    private boolean isNewBadTrackInfo(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Hands the manager a bare playlist with only path, id and modes, then starts an EXPAND from
     * the track resource arrays. The result is saved to the JSON file and comes back as
     * PLAYLIST_EXPANDED.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio68933_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68933/radio_playlist_378077_396765_68933";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = Radio68933.this.getClass().getName();
        // The static playlist must be set before the service starts, because the EXPAND request
        // works on it.
        Radio68933_PlaylistManager.setCurrentPlaylist(
                builder.build()); // Send the static initial playlist to the PlaylistManager for work.

        intent.putExtra(
                "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68933_track_files);
        intent.putExtra(
                "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68933_track_titles);
        intent.putExtra(
                "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68933_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68933_track_types);

        intent.putExtra(
                "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68933_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenuItem();
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It also restores the saved
     * scroll and runs any pending autoplay.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio68933));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // Scrolls back to the listIndex saved by savePlaybackState, or to the top when
                // none was saved.
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
                    // Autoplay only starts when the service is stopped, or paused on a different
                    // playlist. A pause on this playlist is left alone, but the request is still
                    // cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
                    if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A title with extras becomes, for example, "Intro (Band, Live)". The link uri is appended
     * after a space, an item without a title shows only its uri, and a non-empty result is wrapped
     * in listening_to (an empty one stays empty).
     */
    private String describeTrack(AudioItem audioItem) {
        String describeTrack = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Inside the parentheses the order is artist, album, year, joined by comma and
                // space. So an album A and year Y with no artist give "Title (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    describeTrack += trackTitle + " (";
                    if (hasArtist) {
                        describeTrack += trackArtist;
                        if (hasAlbum) {
                            describeTrack += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            describeTrack += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        describeTrack += trackAlbum;
                        if (hasYear) {
                            describeTrack += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        describeTrack += trackYear;
                    }
                    describeTrack += ")";
                } else {
                    describeTrack += trackTitle;
                }
                if (audioItem.isRemote()) {
                    if (describeTrack.length() > 0) {
                        describeTrack += " ";
                    }
                    describeTrack += audioItem.uri;
                }
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    describeTrack += audioItem.uri;
                }
            }
        }
        return describeTrack.length() > 0 ? getString(R.string.listening_to, describeTrack) : "";
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis.
     * PlaylistManagerReceiver handles the reply.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.action.LOAD",
                null,
                this,
                Radio68933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68933_playlist.json");
        intent.putExtra(
                "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the controls from the service, but only while it plays this playlist. The title is set
     * only when no title view is cached, and otherwise broadcasts keep it current.
     */
    private void refreshPlayerUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String pos = null;
                    if (seekPosition != -1) {
                        pos = TimeFormatter.format(seekPosition);
                    } else {
                        pos = "0:00";
                    }
                    setCurrentTimeText(pos);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // The updater is removed before it is posted, so repeated refreshes
                            // keep a single one-second loop.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                // The buttons follow isPlaying, so pause is visible only during playback.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev396765.app378077.Radio68933.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio68933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68933_playlist.json");
        // The static playlist must be set before the SAVE starts, because the manager saves that
        // playlist.
        Radio68933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item into its spinner view, or sets progressWhenReady when the menu is
     * not built yet.
     */
    private void updateRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared even without a menu item, so onCreateOptionsMenu does not start a spinner that
        // has already been dismissed.
        this.progressWhenReady = false;
    }

    /**
     * The time view is looked up lazily, since the controls come from an inflated stub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so saved state still keeps the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The one click listener serves both buttons and tells them apart by the which argument. Back
     * or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener onPermissionClickListener,
                                      final DialogInterface.OnCancelListener onPermissionCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio68933.this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, onPermissionClickListener)
                .setNegativeButton(R.string.cancel_button, onPermissionClickListener)
                .setOnCancelListener(onPermissionCancelListener)
                .create()
                .show();
    }
}
