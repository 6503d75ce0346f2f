/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while AudioCacheService tracks downloaded copies of tracks. The playlist is either built at once
 * from resource arrays or loaded and expanded by Radio68949_PlaylistManager, which returns it
 * through a static holder and local broadcasts. onStart binds both services and registers three
 * receivers; onStop saves the playlist, cancels the cache sync task, unbinds and unregisters, so
 * the two must stay paired. The service connection, the playlist receiver and updateList keep the
 * activity's playlist in step with the service's. In the context menu, the group id picks the
 * action and the item id carries the track position.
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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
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
 * The adapter is constructed with this activity passed three times, and the activity implements
 * both adapter callback interfaces as well as the button click listener, so every list and control
 * event comes back here.
 */
public class Radio68949 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable hands
     * it this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Primary colour from the last toolbar swatch, painted as the background of the music controls
     * bar in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, saved in the
     * instance state, and compared with the no_track string to decide whether a stop or a text
     * change should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered with the local broadcast manager: onStart registers when it
     * is null, and onStop unregisters it and sets it back to null, so registration never doubles.
     * The ringtone and playlist receivers below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true in onStart as soon as bindService is called, before any connection arrives, so
     * it marks a binding that onStop must undo; onServiceDisconnected also sets it false.
     */
    private boolean cacheBound;
    /**
     * Cache service instance from the binder. The cache menu actions send intents to the service
     * instead when it is null, and CacheSyncTask changes nothing then.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers register with it, so they see only broadcasts sent
     * through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created and started each time the cache service connects; onStop cancels it and clears the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to find the text and scroll views inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState reads it from the live scroll
     * view and onPrepareDialog scrolls back to it after layout; fresh info always resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream statistics and description shown by the track info
     * dialog. Each goes into the instance state so the dialog can be refilled after recreation,
     * and a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is up. It is set before
     * showDialog(3) and cleared when the fetch finishes or is cancelled; onCreate treats a saved
     * non-null value as a fetch in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Stream URL whose info request last reported an error; a later request for the same URL skips
     * the network task and shows empty stream info. Volatile because the task's error callback
     * writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist needs the playlist manager to load or expand it. It is
     * restored from the instance state and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are ready. onCreate
     * sets it false, and onServiceConnected and updateList clear it after acting on it.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Shared by updateList, which scrolls to the saved index, and saveListPosition, which reads
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the
     * options menu exists and whenever the refresh item was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved in the instance state so a pending spinner survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible. Its OK button and cancel clear it,
     * and onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After reconciliation it can be the very object the service
     * holds, so changes to its modes or current index reach the service as well.
     */
    private Playlist playlist;
    private TrackInfoTask cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    int appNameResId = -1;
    /**
     * Pending sound request carried across the settings screen, the rationale dialog and the
     * permission prompt: the code is 1, 2 or 3 for ringtone, notification or alarm, and the index
     * is the playlist position. A value of -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the one already
     * shown instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons, the title and the time text. applyThemeColors replaces it with
     * the theme primary or a swatch colour, and keeps the current value when neither is available.
     */
    private int currentToolbarColor = 0xdfffffff;
    /**
     * Accent colour derived from the toolbar theme for the current toolbar colour;
     * applyThemeColors falls back to the toolbar colour itself when the theme attribute is
     * missing.
     */
    private int themeTint = 0xdfffffff;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection may not have arrived yet. onStart
     * will not bind a second time, and onStop unbinds whenever either flag is set, so an
     * outstanding bind is always released.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it; track info results and
     * error toasts go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when the activity was created, or -1 if no display was
     * returned.
     */
    private int initialRotation = -1;
    /**
     * Track to start automatically, taken from the launching intent's AutoPlayTrack extra, with -1
     * meaning none. Whichever of onServiceConnected or updateList first finds both the playlist
     * and the service acts on it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService; a connection can follow the bind in onStart or the bind
     * made by playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The service object comes from the binder's serviceRef; the steps below check it for
            // null before use.
            Radio68949.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio68949.this.serviceBound = true;
            // Refreshes the title, time and buttons straight away, so a track already playing
            // shows without waiting for a broadcast.
            Radio68949.this.updateNowPlayingUi();
            // A paused track from this playlist makes the time text blink at once, as a Paused
            // broadcast would.
            if (Radio68949.this.audioService != null && Radio68949.this.isPlayingThisPlaylist() && Radio68949.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio68949.this.startBlinking();
            }
            // When the service already holds a non-empty playlist that is the same as the
            // activity's, the activity adopts the service's object so both share one current index
            // and state; when the service holds none, the activity's playlist is handed over. A
            // different non-empty playlist is left playing.
            if (Radio68949.this.playlist != null && Radio68949.this.audioService != null) {
                final Playlist servicePlaylist = Radio68949.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio68949.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio68949.this.playlist = servicePlaylist;
                        // The same player type 3 is written wherever this activity hands the
                        // service a playlist.
                        Radio68949.this.audioService.playerType = 3;
                        Radio68949.this.audioService.setAutoPlay(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter) Radio68949.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Radio68949.this.audioService.setPlaylist(Radio68949.this.playlist);
                    Radio68949.this.audioService.playerType = 3;
                    Radio68949.this.audioService.setAutoPlay(false);
                }
                // A requested auto-play track wins over starting the first track; both flags are
                // cleared so a later reconnection does not start playback again.
                if (Radio68949.this.autoPlayTrack >= 0) {
                    Radio68949.this.playTrack(Radio68949.this.autoPlayTrack);
                    Radio68949.this.autoPlayTrack = -1;
                    Radio68949.this.playFirstPending = false;
                    return;
                }
                // The first track starts only when no auto-play index was given.
                if (Radio68949.this.playFirstPending) {
                    Radio68949.this.playTrack(0);
                    Radio68949.this.playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio68949.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // Remembers the cache service, points it at its cache files, then starts a fresh
            // CacheSyncTask tied to this activity.
            Radio68949.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio68949.this.cacheBound = true;
            Radio68949.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio68949.this.audioCacheService.requestLoad("Radio68949_cache.dat");
            // The task reads the activity's playlist and services in the background, so its
            // activity field must be set before execute.
            Radio68949.this.cacheTask = new CacheSyncTask();
            Radio68949.this.cacheTask.activity = Radio68949.this;
            Radio68949.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio68949.this.cacheBound = false;
            Radio68949.this.cacheHelper = null;
        }
    };
    // Toggles the elapsed-time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio68949.this.timeCurrentView != null) {
                // INVISIBLE keeps the text's space, so the controls do not shift while it blinks.
                if (Radio68949.this.timeVisible) {
                    Radio68949.this.timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio68949.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio68949.this.timeVisible = !Radio68949.this.timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself every 1000 ms only while
     * the service reports playing, so pausing or stopping ends the chain. It posts through the
     * seek bar when one exists and through the time view otherwise; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio68949.this.audioService != null) {
                if (Radio68949.this.seekBar != null) {
                    final int position = Radio68949.this.audioService.getPosition();
                    if (position != -1) {
                        Radio68949.this.seekBar.setProgress(position);
                        Radio68949.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio68949.this.seekBar.setProgress(position);
                        Radio68949.this.setTimeText("0:00");
                    }
                    if (Radio68949.this.audioService.isPlaying()) {
                        Radio68949.this.seekBar.postDelayed(Radio68949.this.progressUpdater, 1000L);
                    }
                    return;
                }
                final int position = Radio68949.this.audioService.getPosition();
                if (position != -1) {
                    Radio68949.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio68949.this.setTimeText("0:00");
                }
                if (Radio68949.this.audioService.isPlaying()) {
                    Radio68949.this.timeCurrentView.postDelayed(Radio68949.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the first visible row on every pause, so updateList can scroll back to it after
     * recreation or a reload.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On a return from the stopped state an expandable playlist is brought up to date: a playlist
     * the manager reports as expanded is expanded again, and a saved one is reloaded with a
     * maximum age of 86400000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus playlistStatus = Radio68949_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Builds a playlist from this activity's path, id and modes, stores it in the manager's static
     * holder and starts an EXPAND request naming the resource arrays for track files, titles,
     * descriptions and types. The manager answers with PLAYLIST_EXPANDED or an error, handled in
     * PlaylistManagerReceiver, and saves the result to the same JSON file that loadPlaylist reads.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68949_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio68949/radio_playlist_378077_396765_68949";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        // The holder must be set before startService, since the intent carries only resource ids
        // and options, not the playlist.
        Radio68949_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68949_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68949_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68949_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68949_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68949_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh spinner now or, if the menu does not exist yet, once it is created.
        this.updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the index saved by saveListPosition, then handles any pending auto-play. Auto-play starts
     * a track only when the service is stopped or is paused on a different playlist; for example
     * autoPlayTrack 2 with the service paused on this same playlist plays nothing, but the request
     * is still cleared.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68949));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is private to this activity class, so listIndex here and in
        // saveListPosition does not clash with other activities.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Both the playlist and a bound service are needed; otherwise the pending flags stay set
        // for onServiceConnected to act on.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.playFirstPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }
    
    /**
     * Preferences file opened by a fixed name, holding the PLAYLIST_MODE and REPEAT_MODE keys;
     * unlike getPreferences it is not tied to this activity class.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Chooses the shuffle mode: the stored preference first, then the activity's playlist, then
     * the service's, and SEQUENTIAL when none of them is available. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = this.getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Applies the mode to both the activity's playlist and the service's, which may be the same
     * object, then persists it with a synchronous commit so getPlaylistMode sees it at once. A
     * null or empty message shows no toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0. The playlist's playback state name and current
     * index are written in the same commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped; the receivers and UI updates use it to ignore another playlist's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Only API 23 and later require the write-settings grant; earlier versions always report it
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * A missing manager counts as having phone service, so the ringtone option stays available.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Stores the pending request, then asks the user to open the system write-settings screen.
     * Confirming starts that screen with request code 50, whose result reaches onActivityResult;
     * declining or cancelling clears the pending fields so a later result is ignored.
     */
    private void requestWriteSettings(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio68949.this.permissionRequestCode = -1;
                        Radio68949.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        Radio68949.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio68949.this.permissionRequestCode = -1;
                        Radio68949.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio68949.this.permissionRequestCode = -1;
                Radio68949.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, onClickListener).setNegativeButton(R.string.cancel_button, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Expanding the refresh item shows its progress action view; without the item the request is
     * remembered in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }
    
    /**
     * Always clears progressWhenReady, so a deferred spinner is not shown after loading has ended.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }
    
    /**
     * Does nothing unless the service holds this playlist. The title is written only when
     * trackTitleView is null, as after playTrack or onStop cleared it. The updater is removed from
     * the time view before being posted again, so this call does not start a second one-second
     * chain there.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * Pause shows only while this playlist is playing; play shows otherwise. The hidden one is
     * GONE, so only one of the two takes space.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            playing = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Finds the time view on first use and caches it; nothing happens if the layout has no such
     * view.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    /**
     * True for a non-null URL that differs from the last failed one: with lastBadHtml "a", "a"
     * gives false and "b" gives true, and null always gives false.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Moves the playlist cursor first, so the list shows the selection even when nothing can be
     * played. The item comes from the adapter at that index, and without an item or a service
     * instance nothing starts. The PLAY intent carries the index, and when not bound the same
     * intent is used to bind, so onServiceConnected refreshes the UI.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (audioListAdapter != null) {
            item = (AudioItem)audioListAdapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view lets updateNowPlayingUi write the new track's title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlayingUi();
        }
    }
    
    /**
     * The playlist travels through the manager's static holder because the SAVE intent carries
     * only the file name; the manager answers with PLAYLIST_SAVED or an error.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.action.SAVE", null, this, Radio68949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68949_playlist.json");
        Radio68949_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * The text is stored before the view lookup, so it is kept for the instance state even when no
     * title view exists.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Applies the repeat mode to the service and to the playlist separately, then persists
     * REPEAT_MODE with a synchronous commit; a null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Checks run in this order: storage mounted, playlist present, index valid, item not a live
     * stream, phone service for TYPE_RINGTONE. Each failure shows a toast and returns without starting
     * SetRingtoneService.
     */
    private void setTrackAs(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot be saved as a sound; the toast names the requested type
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs phone service; notification and alarm sounds pass
                    // this check.
                    if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the ringtone
                    // type, and reports back with RINGTONE_SET or ERROR broadcasts.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Request codes 1, 2 and 3 map to the RingtoneManager types for ringtone, notification and
     * alarm. While the permission is missing the request stays pending,
     * and onRequestPermissionsResult finishes it.
     */
    private void applyWithStoragePermission(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // The storage permission is checked on every call, including the retry that follows the
        // write-settings screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first and its OK button makes
            // the real request; the fields hold the request meanwhile because that callback runs
            // later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio68949.this.permissionRequestCode = -1;
                                Radio68949.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio68949.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio68949.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Radio68949.this.permissionRequestCode = -1;
                                Radio68949.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio68949.this.permissionRequestCode = -1;
                        Radio68949.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt opens directly, using the request code that
            // onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            return;
        }
        // Already granted: the request runs now and the pending fields are cleared; an unknown
        // code does nothing.
        switch (permissionRequestCode) {
            case 1: {
                this.setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }
    
    /**
     * Negative positions such as -1 are ignored; an accepted click plays the track and logs a
     * Radio Play event.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68949");
    }
    
    /**
     * Builds a per-track menu in which the group id selects the action and the item id carries the
     * position: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
     * decodes the same numbers, so the two must change together. An invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the item exists; a missing item keeps the
                // generic header title.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without phone service, matching the
            // check in setTrackAs.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio68949_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the shared static checker with this activity and the string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings; its outcome is
     * read from canWriteSettings rather than from resultCode. With the grant, a pending request
     * moves on to the storage permission step; without it the request is dropped. Every code still
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.applyWithStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Play restarts the playlist's current index, or 0 without a playlist, through a PLAY intent;
     * pause and stop send the service's own actions. Previous and next go to the service only when
     * it holds this playlist, and otherwise move the local cursor and redraw the list without
     * playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Nothing happens until the service is bound, since the intent's action and class
                // come from the instance.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68949");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * The item id is the playlist position, and -1 goes to the superclass. Groups 1 to 3 set
     * sounds, 4 shares, 6 shows track info and 11 to 19 drive caching and playback; unknown groups
     * go to the superclass. A handled group 11, 14 or 15 action also logs a Play event, while the
     * rest return true without one.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                menuGroups:
                switch (groupId) {
                    case 1: {
                        // Each sound type checks the write-settings grant first; only with it does
                        // the request move on to the storage permission step.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.applyWithStoragePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.applyWithStoragePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.applyWithStoragePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                final AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    final String buildListeningText = this.buildListeningText(selected);
                                    // When the item yields no text, the share falls back to the
                                    // listening_to string with the app name.
                                    final String text = buildListeningText.length() == 0
                                            ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
                                            : buildListeningText;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Group 11 downloads and then plays: it prepares a PendingIntent for a
                            // PLAY request with position, player type, playlist id, manager prefix
                            // and title, plus a nested PendingIntent that reloads the saved
                            // playlist JSON. Each gets a new request code from IdGenerator because
                            // PendingIntent matching ignores extras, so a reused code with flags 0
                            // would return an earlier intent carrying another track's extras.
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        final int requestCode = IdGenerator.next();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = selected.title;
                                        final Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68949_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Radio68949_PlaylistManager.createLoadIntent(this, "Radio68949_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // With the cache service bound the download is
                                            // requested directly with the pending play intent;
                                            // otherwise a DOWNLOAD intent with AUTOPLAY true
                                            // carries it to the service.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned
                                        // null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 12: {
                                // Group 12 queues a download without playing it; live streams and
                                // items that are not downloadable are ignored.
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(selected.uri);
                                            return true;
                                        }
                                        final Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 13: {
                                // Group 13 cancels a download only through a bound cache service.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Groups 14 and 15 both start the track and then log a Play event.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Groups 16 and 17 pause or stop only when the chosen item is the
                            // current track of this playlist in the service.
                            case 16: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            // Group 18 resets the item's stored progress to 0, releasing the
                            // player first when it is the current track. The list is redrawn only
                            // when something changed and an adapter exists.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.releasePlayer();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 19 deletes the cached copy, directly when the cache service is
                            // bound and by a DELETE intent otherwise.
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(selected.uri);
                                            return true;
                                        }
                                        final Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68949");
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // The item is kept in trackInfoItem because showDialog(3) leads to
                    // onPrepareDialog, which reads it to start the fetch.
                    this.trackInfoItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Details in parentheses list artist, album and year in that order, separated by ", ". Title
     * "Song" with artist "Band" and album "Live" gives "Song (Band, Live)". A remote item gets its
     * uri appended after a space. Without a title the uri alone is used. A non-empty result is
     * wrapped in the listening_to string; otherwise it is empty.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        // Without artist and album only the year goes in the parentheses, for
                        // example "Song (1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a remote item becomes the title, a space and its
                // URI, for example "Song (Band) " followed by the URI.
                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio68949_activity_title);
        // The controls layout is inflated into the ViewStub; View.NO_ID leaves the inflated root
        // with the id from its own layout, and the stub is hidden if inflation returns null.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The three buttons send their clicks to onClick; each lookup tolerates a layout without
        // that button.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameResId holds the id from AppInfo.getAppNameResId. It is later passed to
        // AppInfo.getAppName for the fallback share text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // A saved trackInfoItem means a metadata fetch was running, which, like a visible info
        // dialog, makes the playlist load below use a maximum age of 0 instead of one day.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The spinner, refresh item and expandable flags come back from the bundle because the
            // manager may still be working when the activity is recreated.
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once both the playlist and the service are
            // ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // While the manager is loading or expanding, no second request starts; the activity waits
        // for its broadcast and only restores the refresh state. Otherwise an expandable playlist
        // is requested from the saved file, and a fixed one is built here from the four resource
        // arrays and shown at once.
        if (!Radio68949_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68949_track_types, R.array.Radio68949_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms, 24 hours, normally, and 0 when a track info
                // dialog or fetch is being restored.
                this.loadPlaylist((!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio68949/radio_playlist_378077_396765_68949";
                final Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.fromResources(this, R.array.Radio68949_track_files, R.array.Radio68949_track_titles, R.array.Radio68949_track_descriptions, R.array.Radio68949_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.updateList();
            }
        }
        else {
            if (bundle == null) {
                // The chained assignment gives both flags the same result, but only on a fresh
                // start; after recreation the bundle values stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68949_track_types, R.array.Radio68949_track_files);
            }
            if (Radio68949_PlaylistManager.isExpanding(this)) {
                // Shows the spinner again for an expansion still in progress.
                this.updateRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        this.applyThemeColors(-1);
    }
    
    /**
     * Asks the manager to load the saved playlist JSON if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, handled in PlaylistManagerReceiver, or
     * PLAYLIST_NOT_LOADED, which starts an expansion instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.action.LOAD", null, this, Radio68949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68949_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * A colour of -1 means take the primary colour of the toolbar theme; if that theme attribute
     * resolves to 0 the current colour is kept. The accent is then worked out from the same theme.
     * SRC_IN keeps each icon's shape and alpha but replaces its colour with the toolbar colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.currentToolbarColor = color;
            }
        }
        else {
            this.currentToolbarColor = color;
        }
        this.themeTint = this.currentToolbarColor;
        final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.currentToolbarColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.currentToolbarColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.currentToolbarColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress shown while info loads. Closing
     * dialog 2 by OK or cancel clears showingTrackInfo; cancelling dialog 3 cancels the running
     * task and removes the dialog, so the next request builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio68949.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio68949.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio68949.this.trackInfoTask != null) {
                            Radio68949.this.trackInfoTask.cancel(true);
                            Radio68949.this.trackInfoTask = null;
                            Radio68949.this.trackInfoItem = null;
                            Radio68949.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * Share is forced into the action bar when shareAsAction is set and removed otherwise. The
     * refresh item is kept only for expandable playlists, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.updateRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    /**
     * Reloads the banner into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any running info task and drops references before the superclass tears the activity
     * down; the service connection itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Items not handled here, or reported unhandled, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so updateList can scroll back once the expanded
                // playlist arrives.
                this.saveListPosition();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68949");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers the service's now-playing text unless it is empty or the no_track
            // string, then appends a remote item's URI after a space; without a service track it
            // uses buildListeningText on the playlist's current item. For example now-playing
            // "Song" with a remote URI gives listening_to("Song"), a space and the URI; an empty
            // result falls back to the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
                        : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change the mode but report unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Dialog 2 gets its sections filled from the trackInfo fields; dialog 3 starts fetching
     * information for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream statistics, description) has a heading, a
            // line view and a text view that are shown or hidden together, so an empty value
            // leaves no bare heading.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio68949.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // Stream items use StreamInfoTask unless their URL failed last time; other items use
            // MetadataLoadTask for assets and RemoteInfoTask otherwise. Each successful result
            // removes dialog 3 and shows dialog 2.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // After a failure the URL sits in lastBadHtml, so the next request for the
                    // same stream skips the network and shows empty stream info at once.
                    if (this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final StreamInfoTask.LoadListener streamListener = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 metadata) {
                                Radio68949.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = url;
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    // fillTrackInfo compares getEmptyStreamInfo by identity and then shows only
                    // the title with no statistics.
                    this.showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }
                this.trackInfoItem = item;
                // Shared by both file tasks: it clears the pending fetch, removes the progress
                // dialog and fills the info fields, with null metadata giving empty artist, album
                // and year. Stream statistics are always blank for these items.
                final MetadataCallback fileListener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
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
                    final MetadataLoadTask metadataLoadTask = new MetadataLoadTask(fileListener);
                    this.trackInfoTask = metadataLoadTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths join the playlist folder and the item URI with a slash, so
                        // folder "radio" and "a.mp3" give "radio/a.mp3"; with no folder or an
                        // empty one the URI alone is used.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        metadataLoadTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened the fetch is abandoned; the dialog removal
                        // and toast are posted so they run after the current showDialog call has
                        // returned.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio68949.this.removeDialog(3);
                                    Toast.makeText(Radio68949.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { item.uri });
                return;
            }
            // A missing item ends the same way, and an analytics event records the error.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio68949.this.removeDialog(3);
                        Toast.makeText(Radio68949.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }
    
    /**
     * Clears the pending fetch at once but posts the UI work to the handler, so it runs on the
     * activity's thread whatever thread the listener used. The analytics label is chosen when the
     * post runs, from whether the URL differs from the last failed one.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackMetadata2) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio68949.this.removeDialog(3);
                    Radio68949.this.fillTrackInfo(audioItem, trackMetadata2);
                    Radio68949.this.trackInfoScrollY = 0;
                    Radio68949.this.showingTrackInfo = true;
                    Radio68949.this.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", Radio68949.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Real stream info places the song title under the station title after two line breaks, e.g.
     * "Station", a blank line, then "Tune", and builds five statistics lines: online when status
     * is non-zero, otherwise offline; current and unique listeners; peak; maximum; and bitrate.
     * The shared empty info, or null, leaves only the item title and no statistics. Artist, album
     * and year are always cleared here.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackMetadata2) {
        String shoutcast;
        if (trackMetadata2 != null && trackMetadata2 != TrackMetadata2.getEmptyStreamInfo()) {
            final String property = System.getProperty("line.separator");
            this.trackInfoTitle = trackMetadata2.getSongTitle().length() > 0 ? audioItem.title + property + property + trackMetadata2.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(trackMetadata2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata2.currentListeners), Integer.valueOf(trackMetadata2.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata2.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata2.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata2.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service maps the name to a path that is checked on disk.
     */
    private boolean isCachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's previous one but is
                // the same playlist as the new one, the playing track's index is carried over: the
                // service playlist's own index if it still points at the service's current item,
                // else that item's position in the new playlist by item and then by URI. An
                // unrelated service playlist causes an early return.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whenever the service already
                // had a playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, in which case the new one is
            // handed over without any index or state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Lower-cases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Codes 1 to 3 come from applyWithStoragePermission; the sound is set only when the first
     * result is granted, so an empty result array, as after an interrupted prompt, does nothing.
     * The pending fields are cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    /**
     * The keys written here must match those read in onCreate. trackInfoItem is written only while
     * a fetch is pending, since onCreate treats its presence as one. The scroll offset is read
     * from the live view only while the info dialog shows; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds AudioService with a START action and player type 3 unless a binding exists or is
     * pending, then binds the cache service and registers three receivers with the local broadcast
     * manager. Each step checks its own flag or field, so a repeated onStart does not bind or
     * register twice. The UI is then refreshed from any service already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // under CATEGORY_DEFAULT.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateNowPlayingUi();
    }
    
    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Unbinding
     * happens whenever a bind is outstanding, even one that never connected. Cached title and seek
     * bar views are dropped so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio68949_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The progress updater and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner and any deferred spinner request end with the stop.
        this.stopRefreshing();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        // -1 means no swatch colour, so the control bar keeps its background. An accentColor of -1 makes
        // applyThemeColors derive the colour from the theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Reuses one toast, so quick successive messages replace each other instead of queuing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Leaves the time visible when blinking stops, since the blinker may have stopped during its
     * hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Looks the seek bar up again, since onStop clears the field, and sets both the bar and the
     * text to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Handles the service's playback broadcasts, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio68949.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name; valueOf throws for a missing or
                // unknown value.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the pause button and zeroed progress before audio starts;
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track; Playing refreshes everything from the service; Paused makes the
                    // time blink.
                    case Preparing: {
                        if (Radio68949.this.audioService != null) {
                            Radio68949.this.setTrackTitle(Radio68949.this.audioService.getNowPlayingText());
                        }
                        Radio68949.this.updatePlayButtons(true);
                        Radio68949.this.stopBlinking();
                        if (Radio68949.this.seekBar != null) {
                            Radio68949.this.seekBar.setProgress(0);
                        }
                        Radio68949.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio68949.this.resetProgress();
                        Radio68949.this.updatePlayButtons(false);
                        Radio68949.this.stopBlinking();
                        if (Radio68949.this.statusText != null && !Radio68949.this.statusText.equals(Radio68949.this.getString(R.string.no_track))) {
                            Radio68949.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio68949.this.updateNowPlayingUi();
                        Radio68949.this.updatePlayButtons(true);
                        Radio68949.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio68949.this.updatePlayButtons(false);
                        Radio68949.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so its rows can show the new state.
                final RecyclerView.Adapter adapter = Radio68949.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position extra defaults to 0; the seek bar is updated only when it has been
            // looked up.
            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio68949.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    Radio68949.this.seekBar.setProgress(position);
                    Radio68949.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                Radio68949.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // A missing or empty text becomes the no_track string. Non-empty text is blanked when
            // the service is stopped and the title is not already no_track, which keeps a stopped
            // player's title empty; for example "Song" arriving while stopped with a blank title
            // leaves it blank.
            if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio68949.this.audioService != null && Radio68949.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio68949.this.statusText != null && !Radio68949.this.statusText.equals(Radio68949.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Radio68949.this.getString(R.string.no_track);
                }
                Radio68949.this.setTrackTitle(nowPlayingText);
                return;
            }
            // An ERROR broadcast puts its message in the title; a missing message leaves the title
            // unchanged.
            if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio68949.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Receives the playlist manager's results. The rebind decision compares the service's playlist
     * with the activity's previous playlist, so it is made before this.playlist is replaced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean rebind = false;
            if ("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Rebinding is chosen when the service has no playlist or holds the same playlist
                // as the one being replaced.
                if (Radio68949.this.audioService != null && (Radio68949.this.audioService.getPlaylist() == null || Radio68949.this.audioService.getPlaylist().isSamePlaylist(Radio68949.this.playlist))) {
                    rebind = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio68949.this.getPlaylistMode();
                final Playlist loaded = Radio68949_PlaylistManager.getCurrentPlaylist();
                // A loaded playlist always gets repeat OFF and the stored shuffle mode, is synced
                // into the service, shown, and saved back; a null playlist from the manager
                // changes nothing.
                if (loaded != null) {
                    Radio68949.this.playlist = loaded;
                    Radio68949.this.playlist.repeatMode = repeatMode;
                    Radio68949.this.playlist.shuffleMode = shuffleMode;
                    Radio68949.this.syncServicePlaylist(Radio68949.this.playlist);
                    Radio68949.this.updateList();
                    Radio68949.this.savePlaylist();
                    if (rebind) {
                        Radio68949.this.audioService.setPlaylist(Radio68949.this.playlist);
                        Radio68949.this.audioService.playerType = 3;
                    }
                    Radio68949.this.updateNowPlayingUi();
                    // A paused track of the reloaded playlist starts the blinking time, as
                    // onServiceConnected does.
                    if (Radio68949.this.audioService != null && Radio68949.this.isPlayingThisPlaylist() && Radio68949.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio68949.this.startBlinking();
                    }
                }
                return;
            }
            // With no usable saved copy the playlist is expanded from the resources instead.
            if ("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio68949.this.refreshPlaylist();
                return;
            }
            // Works like loading, except that no save is started, since refreshPlaylist asked the
            // manager to save after expanding, and the spinner stops even when no playlist
            // arrived.
            if ("com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio68949.this.audioService != null && (Radio68949.this.audioService.getPlaylist() == null || Radio68949.this.audioService.getPlaylist().isSamePlaylist(Radio68949.this.playlist))) {
                    rebind = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio68949.this.getPlaylistMode();
                final Playlist expanded = Radio68949_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio68949.this.playlist = expanded;
                    Radio68949.this.playlist.repeatMode = repeatMode;
                    Radio68949.this.playlist.shuffleMode = shuffleMode;
                    Radio68949.this.syncServicePlaylist(Radio68949.this.playlist);
                    Radio68949.this.updateList();
                    if (rebind) {
                        Radio68949.this.audioService.setPlaylist(Radio68949.this.playlist);
                        Radio68949.this.audioService.playerType = 3;
                    }
                }
                Radio68949.this.stopRefreshing();
                return;
            }
            // Only an expansion error changes the UI, by stopping the spinner; load and save
            // errors are ignored here.
            if (!"com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app378077.Radio68949.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio68949.this.stopRefreshing();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; the task reads the activity's playlist and services
         * through it.
         */
        Radio68949 activity;
        
        /**
         * Runs on a background thread and reads the activity's fields directly. Storage counts as
         * ready when mounted read-only too. It returns whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist currentPlaylist = this.activity.playlist;
            AudioService currentService = this.activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                final String storageState = Environment.getExternalStorageState();
                final boolean storageReady = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a bound service the current track matters: if the service plays another
                // playlist, the comparison item is AudioItem.empty(), so no item counts as
                // current.
                if (currentService != null) {
                    final boolean playingThis = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
                    final AudioItem currentItem = playingThis ? currentService.getCurrentItem() : AudioItem.empty();
                    final int count = currentPlaylist.size();
                    changed = false;
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            // For each item with a cache entry, a cached file missing on disk, or
                            // storage not ready, marks it uncached, and a DOWNLOADED entry becomes
                            // cached if its file exists and NONE otherwise. For example an entry
                            // marked cached whose file was deleted is set uncached and the list is
                            // redrawn.
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && this.activity.isCachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again when downloads are allowed and
                                // the item is downloadable and not a live stream, which does not
                                // count as a change; PLAYING or STREAMING entries that are not the
                                // service's current track become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry then mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and untouched otherwise.
                            if (playingThis && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and no play state is changed.
                    final int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the main thread; the list is redrawn only for an uncancelled run that changed
         * something and while the list view exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean)o;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
