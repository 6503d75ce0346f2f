/*
 * Shows a list of radio tracks and plays them through a bound AudioService, keeping the title,
 * elapsed time and play/pause buttons in step with the service's local broadcasts. The playlist is
 * either built from resource arrays in onCreate() or, when the arrays mark it expandable,
 * requested from Radio68946_PlaylistManager with LOAD, EXPAND and SAVE intents whose results
 * arrive in PlaylistManagerReceiver. onStart() binds the audio and cache services and registers
 * three local receivers, and onStop() saves, cancels, unbinds and unregisters them again. Each
 * cache connection runs a CacheSyncTask that checks cache records against files on disk and
 * playback state. A per-track context menu handles sharing, a two-step track info dialog,
 * downloads and sound-setting requests that go through permission prompts.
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
 * Radio68946 as an activity with AppCompat
 */
public class Radio68946 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener
{

    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission()
     * opens; onActivityResult() matches on it to resume the stored sound request once the user
     * comes back.
     */
    private static final int REQ_ENABLE_WRITE_SETTINGS = 50;

    private static boolean restoreState = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable() delegates to it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True when the resource arrays mark the playlist as expandable. In that case the playlist
     * comes from the manager service instead of being built in onCreate(), onStop() saves it and
     * onRestart() reloads or re-expands it. The flag is saved in the instance state so that
     * recreation does not have to work it out again.
     */
    private boolean playlistExpandable;
    /**
     * Requests track 0 once both the playlist and the service are available; onServiceConnected()
     * and refreshPlaylistView() honour it and clear it afterwards.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance() when the activity is being recreated for a
     * configuration change, and reset to false in onPause().
     */
    private boolean configChanging;

    /**
     * Track list. Its adapter is the AudioListAdapter that refreshPlaylistView() creates, and the
     * code casts it back to that type in several places, so installing any other adapter type
     * would break those casts.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the scroll position in refreshPlaylistView() and to read the first fully
     * visible row in savePlaybackState().
     */
    protected LinearLayoutManager layoutManager;

    /*********************************************************************************
     * Seek bar and time display (may not be present)
     */
    private SeekBar seekBar;
    /**
     * Elapsed-time label, looked up lazily by setCurrentTime(). The blinker toggles its
     * visibility, and updatePlaybackUi() posts progressUpdater on it.
     */
    private TextView currentTimeView;

    /**
     * Cached track title label. playTrack() and onStop() set it to null so that the next
     * updatePlaybackUi() fetches the now-playing text again, because that method only calls
     * setTrackTitle() while this field is null.
     */
    private TextView titleView;
    /**
     * Transport buttons from the inflated radio_controls layout. onCreate() registers this
     * activity as their click listener, and updatePlayPauseButtons() makes exactly one of play and
     * pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle(). It is saved as "StatusText" and shown again after
     * recreation, and it is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * May stay null until the manager service delivers a playlist; it is handed to the service
     * with setPlaylist() or replaced by the service's own copy when the two are the same playlist.
     */
    private Playlist playlist;               // The playlist to play
    /**
     * Local receivers created and registered in onStart() and unregistered and set to null in
     * onStop(); the null checks in onStart() keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained first thing in onCreate(), because onStart() registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A single Toast that showToast() reuses, so each new mode message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint applied to the play, pause and stop icons and to the title and time text;
     * applyToolbarColors() overwrites it from the theme or from the swatch.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Accent colour that applyToolbarColors() derives from the toolbar theme and toolbarColor.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background colour of the controls bar, taken from the swatch in onToolbarSwatchReady().
     */
    private int toolbarSwatchColor;

    // Set pendingPermRequest to -1 to ensure requestSetSoundPermission()
    // initiates a permission request. Otherwise it only returns a result.
    private int pendingPermRequest = -1;
    /**
     * Track index paired with pendingPermRequest while a permission flow is open; -1 means no
     * request is pending.
     */
    private int pendingPermissionTrack = -1;

    // Flag for whether we have bound to the audio service
    private boolean audioBound = false;

    // Flag for whether we have requested binding to the audio service
    private boolean audioBindRequested = false;

    // Refresh action in the options menu
    private MenuItem refreshItem;
    /**
     * True when startRefreshAnimation() ran before the refresh menu item existed;
     * onCreateOptionsMenu() starts the animation then. The value is saved across recreation.
     */
    private boolean refreshWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists,
     * and onCreateOptionsMenu() removes the item otherwise.
     */
    private boolean refreshNeeded;

    // Values for accepting intents from the service or other apps
    private static final String EXTRA_FILENAME      = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    /**
     * Keys for extras put on intents sent to the audio service and the playlist manager; changing
     * a string changes what those services receive.
     */
    private static final String EXTRA_PLAYLIST_ID   = "com.mivorio.dev396765.app378077.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE         = "com.mivorio.dev396765.app378077.extra.TITLE";
    private static final String EXTRA_TRACK_INDEX   = "com.mivorio.dev396765.app378077.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE   = "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Values for sending intents to the service (use for onBind() as well)
    private static final String EXTRA_FROM_URI      = "com.mivorio.dev396765.app378077.extra.FROM_URI";

    // App-specific settings in shared preferences
    private static final String KEY_CURRENT_LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's private preferences that savePlaybackState() writes;
     * refreshPlaylistView() reads KEY_CURRENT_LIST_INDEX back to restore the scroll position.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    // Options - radio and podcast players can't be set as a sound
    private static final boolean ringtoneAllowed = false;
    /**
     * Because ringtone, notification and alarm are false, onCreateTrackMenu() adds none of groups
     * 1 to 3 and onContextItemSelected() ignores them, which leaves share as the only enabled
     * option among these four.
     */
    private static final boolean notificationAllowed = false;
    private static final boolean alarmAllowed = false;
    private static final boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu() pins the share item to the action bar with its icon; when
     * false it removes the item.
     */
    private static final boolean showShareAction = true;

    /**
     * Lowercased by getAnalyticsEventName() to form "radio_event".
     */
    private static final String currentScreen = "Radio";
    /**
     * Path given to every playlist this activity builds: the one built from resources in
     * onCreate() and the empty one handed to the manager in expandPlaylist().
     */
    private static final String playlistId = "Radio68946/radio_playlist_378077_396765_68946";

    /**
     * Player type read from PodcastPreferences each time onStart() runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Visibility to apply on the next blink tick. Each tick flips it, so the time label alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; the track
     * info callbacks use it to show dialogs and toasts there.
     */
    private final Handler handler = new Handler();
    /**
     * Tick action driven by BlinkTimer, which startBlinking() and stopBlinking() control; each run
     * toggles the time label so that a paused position flashes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Without a time label nothing is toggled and blinkVisible keeps its value.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate(); -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Resource id of the app name, looked up once in onCreate(); share text falls back to it when
     * a track yields no text.
     */
    int fallbackNameId = -1;

    /************************************************
     * Audio caching
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * On connection the cache service is pointed at AUDIO_CACHE_FILENAME as its current file and
     * asked to load RADIO_CACHE_FILENAME.
     */
    private static final String RADIO_CACHE_FILENAME = "Radio68946_cache.dat";

    /**
     * Set to true in onStart() before the bind completes, so it also covers a bind that has been
     * requested but not yet connected; onStop() unbinds whenever it is set.
     */
    private boolean cacheBound;
    /**
     * A new task is started for each cache connection, and onStop() cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheRequest;

    /************************************************
     * The audio player service
     */
    private AudioService audioService;

    /**
     * Connection to the audio service. Binding happens in onStart() or in playTrack(), and
     * onStop() unbinds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service, and the cast assumes an AudioService.
            // get() can return null, which is why the code after this checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // Pick up the track playing (the service may already be running
            // when the activity starts)
            updatePlaybackUi();
            // Matches the Paused branch of AudioServiceReceiver, so a track of this playlist that
            // is already paused when the activity binds also shows a blinking time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If we have a valid playlist, then make sure it is set into the service
            if (playlist != null && audioService != null) {
                // Decides whose playlist wins. A non-empty service playlist that is the same as
                // ours replaces the local one, so the list shows the service's current index and
                // state; an empty or absent service playlist is replaced by ours; a non-empty
                // different playlist leaves both untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service has a non-empty playlist, and it's the same one we are
                        // showing, so use the service's copy
                        playlist = servicePlaylist;
                        // Every path that hands this activity's playlist to the service also sets
                        // playerType to 3; here auto-play is turned off as well.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the service's copy so that the rows reflect
                        // the live playback index.
                        AudioListAdapter adp = (AudioListAdapter) recyclerView.getAdapter();
                        if (adp != null) {
                            adp.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, update the service with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An index from the launch intent takes priority over pendingAutoPlay. Both are
                // cleared after use so that a later reconnect does not start playback again.
                // Example: AutoPlayTrack=2 leads to playTrack(2), and autoPlayIndex goes back to
                // -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy()
            // sets it to null.
            audioBound = false;
        }
    };
    /**
     * Track to play taken from the launch intent's "AutoPlayTrack" extra, -1 when there is none.
     * It is consumed by onServiceConnected() or refreshPlaylistView(), whichever first runs with
     * both a playlist and a service.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection to the cache service, bound in onStart() and unbound in onStop().
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection points the cache service at its files and starts a fresh
            // CacheSyncTask. That task reads this activity's playlist and service fields from its
            // background thread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.requestLoad(RADIO_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio68946.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * True only when the service and the local playlist both exist and isSamePlaylist() says the
     * service's playlist is ours. The broadcast receiver and the UI updates use it so that another
     * list's playback does not change these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only, adds a space and the URI
     * for remote items, and falls back to the URI alone when the title is empty. A non-empty
     * result is wrapped in the listening_to string. Example: title "Morning", empty artist, album
     * "Live", year "1999" gives "Morning (Live, 1999)". No title and no URI gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean wantArtist = artist != null
                        && artist.length() > 0;
                boolean wantAlbum = album != null
                        && album.length() > 0;
                boolean wantYear = year != null
                        && year.length() > 0;

                // The parentheses are added only when at least one of the three parts is present,
                // and the commas go only between parts that are present.
                if (wantArtist || wantAlbum || wantYear) {
                    trackName += " (";

                    if (wantArtist) {
                        trackName += artist;
                        if (wantAlbum) {
                            trackName += ", " + album;
                        }
                        if (wantYear) {
                            trackName += ", " + year;
                        }
                    } else if (wantAlbum) {
                        trackName += album;
                        if (wantYear) {
                            trackName += ", " + year;
                        }
                    } else if (wantYear) {
                        trackName += year;
                    }

                    trackName += ")";
                }

                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }

                text = trackName;
            } else {
                // When the title is missing the URI is used alone, and no remote suffix is added
                // to it.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty result passes through the listening_to format; otherwise it stays empty.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * Gives currentScreen lowercased plus "_event", which is "radio_event" here.
     */
    private static String getAnalyticsEventName() {
        String lowerScreen = currentScreen.toLowerCase();
        return lowerScreen + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title that analytics receives for this screen, taken from the activity title resource.
        return getString(R.string.Radio68946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * State of the track info dialog. onPrepareDialog() fills TRACK_INFO_DIALOG from these fields,
     * and onSaveInstanceState() saves every one of them so that the dialog shows the same content
     * after recreation; trackInfoScrollY restores the scroll offset of the description.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog's lookup runs and
     * is saved as a Parcelable, so that after recreation onCreate() knows a lookup was in progress
     * and onPrepareDialog() can start it again.
     */
    AudioItem pendingItem;
    /**
     * Lookup task that is running. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null when results arrive.
     */
    TrackInfoTask2 currentTask;
    /**
     * Stream URL whose last lookup failed with an HTTP or bad-HTML error. While it matches,
     * isNewBadHtml() returns false and the progress dialog shows empty stream info instead of
     * fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; OK and cancel clear it, and the metadata
     * callbacks set it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /*********************************************************************************************
     * Button press handling
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play works only after the service is bound. The local playlist is set into the
            // service first, then the play intent carries its current index, or 0 when there is no
            // playlist.
            if (id == R.id.play) {
                // If we have a sound to play
                if (audioService != null) {
                    // Set the playlist into the service before sending the play intent
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The intent uses the service's own action string and class, so startService()
                    // reaches the same service and keeps it started after the activity unbinds.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio68946.this, audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    this.startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68946");
                }
            } else if (id == R.id.pause) {
                // If we have a sound playing
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // If we have a sound playing
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, it moves to the previous track itself.
                // Otherwise only the local index moves and the list redraws, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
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
                // Same split as previous: the service advances its own playback, or the local
                // playlist advances with reason MANUAL and the list redraws.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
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
                // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                }

            }
        }
    }

    @Override
    public final void onTrackClick(int pos) {
        // Negative positions, such as a row adapter's no-position value, are ignored before
        // anything plays.
        if (pos < 0) {
            return;
        }
        playTrack(pos);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68946");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. The broadcast manager must exist before onStart(), and the controls
        // stub must be inflated before the buttons are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68946_activity_title);

        // Replaces the music_controls stub with radio_controls. Setting NO_ID as the inflated id
        // lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons come from the layout inflated just above, and each one found gets this
        // activity as its click listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, so the RecyclerView can skip a full
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, because -1 marks it as not yet resolved.
        if (fallbackNameId == -1) {
            fallbackNameId = AppInfo.getAppNameResId(this);
        }

        // If we have a saved state, restore the track info and custom state
        boolean restoringTrackInfo;
        // Restores the dialog and refresh state saved by onSaveInstanceState(); the keys must
        // match those written there. restoringTrackInfo becomes true when the dialog was showing
        // or a lookup was in progress.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the title that was on screen before recreation, before any service update
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Get the track to auto-play from the calling intent
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // An AutoPlayTrack extra chooses the track to start once the service and the playlist
            // are ready; -1 means none.
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        pendingAutoPlay = false;
        // Initialize the playlist with valid data
        if (!Radio68946_PlaylistManager.isLoadingOrExpanding(this)) {

            // The track type and file arrays decide whether the list is expanded by the manager or
            // built directly from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68946_track_types,
                    R.array.Radio68946_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A normal start loads with a maximum age of 86400000 ms, which is 24 hours. When
                // the info dialog is showing or being restored, maxAge stays 0.
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            } else {
                // Builds the fixed playlist from the files, titles, descriptions and types arrays,
                // with this class's name as its id, the stored shuffle mode and repeat OFF.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = playlistId;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
                        .fromResources(this,
                                R.array.Radio68946_track_files,
                                R.array.Radio68946_track_titles,
                                R.array.Radio68946_track_descriptions,
                                R.array.Radio68946_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Installs the adapter now. Auto-play waits here if the service is not bound yet,
                // and onServiceConnected() handles it later.
                refreshPlaylistView();
            }
        } else {
            // The playlist is loaded. If we have no prior saved state, check whether it
            // can be expanded.
            if (savedInstanceState == null) {
                // Only a fresh start works out expandability again; a recreated activity keeps the
                // saved flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68946_track_types,
                        R.array.Radio68946_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion still running in the manager shows the refresh animation again.
            if (Radio68946_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume so that it changes media volume (STREAM_MUSIC)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hook up the content ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors() to take the toolbar colour from the theme.
        applyToolbarColors(-1);
    }

    /**
     * Before Android M there is no runtime write-settings check, so the result is true; from M on
     * it asks Settings.System.canWrite().
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    // Capture the result of the WRITE_SETTINGS permission request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here. The result code is ignored and the
        // permission is checked again directly. If it was granted, the stored type and track go on
        // to the storage permission step; if not, both are cleared. super is called for every
        // request code.
        switch (requestCode)
        {
            case REQ_ENABLE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingPermissionTrack != -1) {
                        requestSetSoundPermission(pendingPermRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermissionTrack = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*********************************************************************************************
     * Make an audio item the current one and make sure it is playing.
     *
     * @param   posn    The position to start at
     */
    private void playTrack(int posn) {

        if (playlist != null) {
            playlist.setCurrentIndex(posn);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(posn);
        }

        if (item != null && audioService != null) {
            // Set the parameters for playback in the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, posn);
            startService(intent);

            // Forces updatePlaybackUi() to fetch the new now-playing text.
            titleView = null;
            // With no live binding, it binds again using the same play intent, and
            // onServiceConnected() then refreshes the UI; with a binding the UI refreshes right
            // away.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /*********************************************************************************************
     * Build the context menu for a track
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int item) {
        // Each menu item's id is the track index and its group id is the action (6 info, 1 to 3
        // sounds, 4 share), which onContextItemSelected() switches on. An invalid index gives an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(item)) {
            AudioItem track = playlist.getItem(item);

            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, item, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, and only if the constant
            // allows it.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, item, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, item, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, item, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, item, 0,
                        R.string.audio_context_menu_share);
            }
        }

    }

    // Context menu item was selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks an item that this activity did not create,
        // so it goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Most groups return true directly. Only a started download-and-play (11) and play (14,
        // 15) break out to the analytics event at the end.
        int groupId = item.getGroupId();

        switch (groupId) {
            // For the sound groups, if settings are writable the flow goes straight to the storage
            // permission; otherwise it asks for write-settings access first. All three are
            // disabled by their constants.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4: // share
                // Shares the track's now-playing text; when the track yields none, the text names
                // the app instead.
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6: // track info
                // Stores the item and shows the progress dialog. onPrepareDialog() for
                // TRACK_INFO_DIALOG_PROGRESS starts the actual lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_DIALOG_PROGRESS);
                    }
                }
                return true;
            // Download, then play: builds a PendingIntent that plays this index of this playlist
            // (with the playlist id, the manager prefix, an optional title and a nested
            // PendingIntent that reloads the playlist file) and gives it to the cache service as
            // the action for when the download completes. Live streams and items that cannot be
            // downloaded are skipped.
            case 11: // download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, an existing PendingIntent with the same code and an equal
                        // intent would be reused with its old extras.
                        int cacheRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackName = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev396765.app378077.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Radio68946_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, trackName);
                        }
                        Intent loadIntent = Radio68946_PlaylistManager.createLoadIntent(
                                this,
                                "Radio68946_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                cacheRequestCode,
                                playIntent,
                                0);
                        if (playPendingIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly. When it is not bound,
                        // a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri,
                                    false,
                                    true,
                                    playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download the track
                // Queues a plain download with no playback afterwards, either through the bound
                // service or through a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13: // cancel the download
                // Cancelling needs the bound cache service; when it is not bound, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                break;
            case 16: // pause
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;
            case 18: // synchronize
                // Synchronize: if the row is the service's current track, the player is released
                // and its cache progress reset to 0; otherwise only the progress is reset, and
                // only when the cache service is bound. The list redraws when either path ran.
                if (audioService != null && playlist != null) {
                    boolean synced = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        synced = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        synced = true;
                    }

                    if (synced) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // delete the offline copy
                // Deletes the cached copy, directly when the cache service is bound or through a
                // DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68946");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content banner again after the base class's delayed ad load.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup so that its callback does not touch a destroyed
        // activity, then drops the item and the service reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the list position before expanding, because the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68946");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.share:
                String message = "";
                // Prefers the service's now-playing text, ignoring the no_track placeholder, plus
                // the URI of a remote item. This branch uses whatever the service is playing, even
                // another playlist. Without a service track, it uses the local current item; with
                // no text at all, it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {

                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items apply the mode without a toast and leave handled false.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void applyToolbarColors(int accentColor) {
        // -1 means "take the primary colour of the toolbar_theme style"; if that attribute does
        // not resolve, the previous colour stays. Any other value is used as given. The parameter
        // named accentColor is the toolbar colour, and the field this.accentColor is derived
        // separately below. The local view variables shadow the fields and do not update them.
        if (accentColor == -1) {
            int themes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themes != 0) {
                this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themes));
            }
        } else {
            this.toolbarColor = accentColor;
        }

        this.accentColor = this.toolbarColor;
        // The accent falls back to the toolbar colour when the theme attribute does not resolve.
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), this.toolbarColor);
        }

        // Tints whichever controls exist; missing views are skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int secondaryColor) {
        // Any swatch colour other than 0xFFFFFFFF paints the controls bar, and the secondary
        // colour then tints the controls.
        if (accentColor != 0xFFFFFFFF) {
            toolbarSwatchColor = accentColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Persist the state of the list so it can be restored
    @Override
    protected void onPause()
    {
        // Saves the list position and playback state each time the activity leaves the foreground.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case TRACK_INFO_DIALOG_PROGRESS:
                // Cancelling cancels the lookup and removes the dialog, so the next showDialog()
                // builds a fresh one. Without a task, the cancel just dismisses it.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills the views only while the dialog is meant to be showing and its view has
                // been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackTitle;
                        // An empty title shows the track_has_no_title text.
                        if (title != null && title.length() > 0) {
                            titleText.setText(title);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, divider and text only when the value is non-empty; otherwise all
                    // three are GONE, so no empty heading remains.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the layout has measured
                            // the new text; scrolling before that has no effect.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                }
                break;
            case TRACK_INFO_DIALOG_PROGRESS:
                // Three lookups: live streams use StreamInfoTask, assets use MetadataLoadTask on
                // an asset file descriptor, and anything else uses RemoteInfoTask. Each stores its
                // task in currentTask so that cancellation can reach it.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A URL that failed last time skips the fetch and shows empty stream info
                        // at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                                    @Override
                                    public void onLoaded(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // onError only records the URL, and only for HTTP and
                                        // bad-HTML codes, so the next attempt for that URL skips
                                        // the fetch.
                                        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                            lastBadHtml = url;
                                        }
                                    }
                                });
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        pendingItem = item;
                        // Fills the dialog fields from the metadata; a null result gives empty
                        // artist, album and year. The stream section is always blank for these
                        // items.
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                                trackTitle = item.title;
                                trackArtist = metadata != null ? metadata.artist : "";
                                trackAlbum = metadata != null ? metadata.album : "";
                                trackYear = metadata != null ? metadata.year : "";
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        if (item.isAsset()) {
                            MetadataLoadTask loadTask = new MetadataLoadTask(listener);
                            currentTask = loadTask;
                            try {
                                String fromUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist's folder when it has
                                // one. Example: folder "radio" and URI "a.mp3" give "radio/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                                loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If opening the asset fails, the state is cleared and a posted
                                // runnable removes the progress dialog and shows the URI with an
                                // error.
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                                            Toast.makeText(Radio68946.this, item.uri + "\n\n" +
                                                            getString(R.string.error_getting_track_info),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up: the dialog is closed with an error toast and the error
                    // is logged to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                                Toast.makeText(Radio68946.this, R.string.error_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    // Use the result of the permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type passed to requestPermissions(): 1 ringtone, 2
        // notification, 3 alarm. pendingPermissionTrack holds the track index that
        // requestSetSoundPermission() stored, so it goes in as the position argument of
        // setAsSound().
        switch (requestCode) {
            case 1:
                // Only the first result is checked, because each request asks for that single
                // permission.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending values are cleared after every result, whether granted, denied or unknown.
        pendingPermRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, follows the manager's status: EXPANDED expands again, SAVED
        // reloads with a 24-hour maximum age, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68946_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the services, registers the receivers and refreshes the controls. Every step is
        // guarded, so a repeat call does not bind or register twice.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // If the music player has not been bound, bind it
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // Binding with START and player type 3; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent updateIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            updateIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(updateIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service playback broadcasts: state, text, position, track changes and errors.
        if (audioReceiver == null) {
            IntentFilter sfilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            sfilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            sfilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            sfilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            sfilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            sfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, sfilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter rfilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            rfilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            rfilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rfilter);
            }
        }

        // Manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter pfilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pfilter.addAction("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pfilter.addAction("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pfilter.addAction("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pfilter.addAction("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.ERROR");
            pfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, pfilter);
            }
        }

        // Does nothing until the service is bound and playing this playlist; onServiceConnected()
        // repeats it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart(): saves the playlist unless the manager is busy, cancels the sync task,
        // unbinds both services and unregisters the three receivers.
        super.onStop();

        if (playlistExpandable && !Radio68946_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request is pending, which cancels that request; a service
        // that was started with startService() keeps running.
        if (audioBound || audioBindRequested) {
            // Unbinding lets the playback continue after the activity is gone
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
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

        // The progress updates and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (seekBar != null) {
            // progressUpdater may be posted on either view (currentTimeView by updatePlaybackUi(),
            // seekBar by itself), so it is removed from both.
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        // Views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout that supplies music_controls, recycler, contentAdLayout and the other ids this
        // activity looks up.
        setContentView(R.layout.audio_main);
    }

    /*********************************************************************************************
     * Save the playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.action.SAVE",
                null,
                this,
                Radio68946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Radio68946_playlist.json");

        Radio68946_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Background pass over the playlist that checks cache records against files on disk and
     * against the service's playback state. It returns whether anything changed, and
     * onPostExecute() then redraws the list. It reads the activity's fields from its worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio68946 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Files count as present only while external storage is mounted, read-only
                // included; otherwise every cached flag is cleared.
                boolean isCacheAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When the service is playing another playlist, an empty item is used, so no
                    // row counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ?
                            currentService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Two repairs: a cached entry whose file is missing is unmarked, and a
                            // DOWNLOADED entry not yet marked cached is marked if its file exists
                            // or reset to NONE if it does not. Example: cached=true with the file
                            // deleted gives setItemCached(false) and changed=true.
                            if (activity.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);

                                if (cacheItem.cached) {
                                    boolean fileExists = isCacheAvailable &&
                                            activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(audioUrl, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = isCacheAvailable &&
                                                activity.isCachedFilePresent(cacheItem.fileName);

                                        if (fileExists) {
                                            activity.audioCacheService.setItemCached(audioUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again only while downloads are
                                // allowed, and only for downloadable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on a track that is not
                                    // current is reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!(isCurrentPlaylist && isCurrentTrack)) {
                                            // Not the current track, but the state shows it playing
                                            activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                            playlistChanged = true;
                                        }
                                    }
                                }
                            }

                            // The current track's state comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused; a stopped service
                            // leaves the state unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Make sure the current track is marked as playing
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file repairs run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;

                            if (activity.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);

                                if (cacheItem.cached) {
                                    boolean fileExists = isCacheAvailable &&
                                            activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(audioUrl, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = isCacheAvailable &&
                                                activity.isCachedFilePresent(cacheItem.fileName);

                                        if (fileExists) {
                                            activity.audioCacheService.setItemCached(audioUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adp = activity.recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Applies service broadcasts to the controls, but ignores all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The broadcast must carry a valid PlaybackState name; Enum.valueOf throws on a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the position to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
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

                // Tell the adapter (if any) that the track status has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds; it moves the seek bar when one exists and
                    // always updates the time label.
                    int pos  = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos  = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, new text is blanked
                // unless the title shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // Service errors are shown in place of the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Handles intents for audio playlist management
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Before replacing the list it decides whether the service should get the new one:
            // only when the service has no playlist or the same one. Repeat is reset to OFF and
            // shuffle comes from the preferences.
            if ("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updatePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updatePlaylist = servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio68946_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the replacement, because it maps the service's current item into
                    // the new list.
                    syncPlaylistWithService();

                    refreshPlaylistView();

                    // Writes the loaded list back to the playlist file.
                    savePlaylist();

                    // updatePlaylist can be true only when audioService was non-null above.
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expansion completed successfully
                boolean updatePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updatePlaylist = servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio68946_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService();

                    refreshPlaylistView();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a valid PlaylistStatus name; only ERROR_EXPANDING
                    // acts, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current track over into a newly loaded local playlist and pushes the
     * list into the service. When the two lists differ in content but are the same playlist, the
     * index comes from the service playlist if it still points at the service's current item;
     * otherwise the item is searched in the new list, first by identity and then by URI. Example:
     * current item at index 5 in the old list and at 3 in the new one gives setCurrentIndex(3).
     */
    private void syncPlaylistWithService() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Keep the current item of the service's playlist
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist is left alone: the method returns before touching the
                    // service.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    if (currentItemIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentItemIndex = playlist.indexOf(currentItem);
                            if (currentItemIndex == -1) {
                                currentItemIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentItemIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the local current index unchanged.
                    if (playlist.isValidIndex(currentItemIndex)) {
                        playlist.setCurrentIndex(currentItemIndex);
                    }
                }
                // The local playlist takes the service's playback state so that the rows show it.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Configure the service's playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it later, then restores
     * the saved scroll row. Auto-play starts only when the service is stopped, or paused on a
     * different playlist, so that a track of this list that is already running or paused is not
     * restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio68946)
            );
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the position the user last left the playlist view
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(KEY_CURRENT_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Were we started with a track to play?
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean startedPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !startedPlaying)) {
                    playTrack(autoPlayIndex);
                }
                // The launch index is consumed even when the service state blocks playback.
                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                boolean startedPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !startedPlaying)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, it returns before clearing pendingAutoPlay.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries the path, id and modes, passes the
     * resource array ids to fill it from, and asks it to save afterwards. The refresh animation
     * starts here and is stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio68946_PlaylistManager.class);

        // Pass an empty playlist to the manager; the contents are loaded dynamically
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = playlistId;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio68946_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68946_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68946_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68946_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68946_track_types);
        intent.putExtra(EXTRA_FILENAME, "Radio68946_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the playlist file; maxAge is in milliseconds and is passed through
     * as given.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68946.PlaylistManager.action.LOAD",
                null, Radio68946.this, Radio68946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Radio68946_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own preferences that hold the list position.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode name wins, and Enum.valueOf throws if that name is not a ShuffleMode. Without
     * one, the mode comes from the local playlist, then from the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getSettingsPreferences().getString("PLAYLIST_MODE", null);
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
     * Applies the mode to both the local and the service playlist and stores its name, so that
     * later builds and loads pick it up through getPlaylistMode(). The toast is optional.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field. The
     * stored REPEAT_MODE is not read back here, because built and loaded playlists start with OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Empty messages are ignored, and the single Toast is created on first use.
     */
    private void showToast(String message) {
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

    /************************************************************************
     * Persist the list state
     */
    private void savePlaybackState() {
        int firstVisible = RecyclerView.NO_POSITION;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_CURRENT_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the button id; backing out of
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String html, DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(html)
                .setPositiveButton(R.string.ok_button, onClickListener)
                .setNegativeButton(R.string.cancel_button, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Request the write settings permission, the response arrives
    // via onActivityResult().
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermRequest = type;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, REQ_ENABLE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Request the file write permission from the user.
    private void requestSetSoundPermission(int requestType, int index) {
        // pendingPermRequest takes the sound type (1..3) and
        // pendingPermissionTrack takes the track index. onActivityResult() and
        // onRequestPermissionsResult() read them in that same order.
        pendingPermRequest = requestType;
        pendingPermissionTrack = index;

        // Runtime storage permission: shows the rationale dialog when the system asks for one,
        // otherwise requests directly with the sound type as request code, so that
        // onRequestPermissionsResult() can map the answer back. With the permission already
        // granted, the sound is set at once and the pending values are cleared.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermRequest still equals requestType here, unless
                                        // it was cleared meanwhile.
                                        ActivityCompat.requestPermissions(
                                                Radio68946.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Have permission
            switch (requestType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise false only when the phone
     * type is NONE.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Accepts only RingtoneManager's ringtone, notification and alarm types and throws on anything
     * else, so callers must pass one of those.
     */
    private String getSoundTypeName(int type) {
        int resid;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resid);
    }

    /***********************************************************************************************
     * Set the track as a ringtone, notification sound or alarm sound
     *
     * @param position  The position of the audio track in the list
     * @param soundType The type of sound (e.g. Ringtone, Notification, Alarm)
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the audio item from the position
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the title view is absent, so the saved state stays correct.
     */
    private void setTrackTitle(String nowPlaying) {
        statusText = nowPlaying;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(nowPlaying);
        }
    }

    private void setCurrentTime(String elapsedTime) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    /**
     * The seek bar is looked up lazily and reset together with the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is made visible again because the blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Show the pause button while this playlist is playing, otherwise the play button
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*********************************************************************************************
     * Update the play and pause buttons to agree with the service state
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // If we are playing, kick off updates to the progress
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the main thread, because the
     * stream task's callback delivers the result here.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With real metadata, the title gets the song title after two line breaks, and the stream
     * section lists the online status, current and unique listeners, peak, maximum and bitrate,
     * each on its own line. The empty stream info is detected by identity, not content. Artist,
     * album and year are always blanked.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
            String newline = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * True for any non-null URL other than the last one that failed.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to resolve the stored file name to a path; an empty name
     * counts as missing.
     */
    private boolean isCachedFilePresent(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getCachedPath(file)).exists();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * refreshWhenReady so that onCreateOptionsMenu() starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean waiting;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waiting = false;
        } else {
            // Start the animation once the menu item exists
            waiting = true;
        }
        refreshWhenReady = waiting;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshWhenReady = false;
    }

    /**
     * Updates the bar and the time once per second while the service plays, and posts itself again
     * only while playback continues, so a pause ends the loop. It posts on the seek bar when there
     * is one, otherwise on the time label. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Extra naming the manager's action prefix, added to the download-then-play intent.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Ids for showDialog() and removeDialog(); they must differ from each other and from ids that
     * the base class handles.
     */
    static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_DIALOG_PROGRESS = 3;

}
