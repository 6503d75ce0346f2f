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
 * The adapter created in setupList receives this activity three times, as context, click listener
 * and menu listener, so row taps arrive in onTrackClick and long-press menus are built in
 * onCreateTrackMenu.
 */
public class Radio86903
        extends
        MivorioActivity
        implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private boolean pendingAutoPlay;
    /**
     * Records that the refresh spinner was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the menu exists; saved in the instance bundle so a
     * rotation during an expand keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true only on the
     * expandable-playlist paths in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it chooses between the
     * manager-loaded list and the list built directly from resources, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    private MenuItem refreshItem;

    private static boolean defaultEnabled = true;

    private int toolbarColor;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    int appNameResId = -1;

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev396765.app378077.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                com.mivorio.dev396765.app378077.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found yet; it is
     * saved across recreation and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Content view of the track-info dialog, replaced each time onCreateDialog builds that dialog;
     * onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    View trackInfoView;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it; it is
     * saved so a recreated activity refills the dialog in onPrepareDialog and skips the cached
     * playlist on reload.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's data: they are filled by the metadata callback or
     * fillTrackInfo, read by onPrepareDialog, and saved and restored under matching bundle keys;
     * an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The metadata task now running for the progress dialog; onDestroy and cancelling the progress
     * dialog cancel it, and each result path sets it back to null.
     */
    TrackInfoTask2 loaderTask;
    /**
     * The item whose info is being fetched; it is parcelled under "GettingTrackInfo" so a
     * recreated activity still has it when onPrepareDialog prepares the progress dialog again.
     */
    AudioItem currentItem;
    /**
     * URL of the last stream whose info lookup reported an error; isNewHtml compares against it so
     * the same stream is not queried again and gets empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation captured once in onCreate; -1 until then.
     */
    private int rotation = -1;

    private Playlist playlist;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; whichever of
     * setupList and onServiceConnected first sees both a playlist and the service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding marks a bindService
     * call already issued; onStart checks both so it never binds twice, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;

    /**
     * Toggled by each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Refreshed from PodcastPreferences in every onStart; the default STREAM holds only until
     * then.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The pending context-menu action (1 ringtone, 2 notification, 3 alarm) and row while a
     * permission screen or dialog is up; -1 means nothing is pending, and every exit from the
     * permission flow resets both.
     */
    private int pendingPermType = -1;
    private int pendingPermPosition = -1;

    /**
     * Receives the audio service's local broadcasts; registered in onStart and unregistered in
     * onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are dropped, so another screen's playback
            // never changes this screen's title, time or buttons.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for null or unknown text.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is starting: take its title from the service, show the pause
                    // button and reset the elapsed time and seek bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // After a stop the title is blanked unless it shows the no_track string, so
                    // "no track" stays visible while an ended track's name does not.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev396765.app378077.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi restarts the once-a-second progress updates, since the
                    // service only reports Playing here.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;

                    // While paused the elapsed time blinks through blinkTimer; every other state
                    // calls stopTimeBlink to end it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so the row of the current track shows its
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when missing; the seek bar is only moved
                // once it has been looked up, which after onStop happens again only through
                // resetSeekBar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text is replaced by the no_track string; non-empty text arriving while the
                // service is Stopped is blanked unless the title already shows no_track, which
                // matches the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev396765.app378077.R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.mivorio.dev396765.app378077.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");

                // An error broadcast without a message leaves the title unchanged.
                if (errorMsg == null) {
                    return;
                }

                setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Receives the playlist manager's results; the playlist itself is read from
     * Radio86903_PlaylistManager.getCurrentPlaylist, not from the intent, so the manager must set
     * it before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: true when the service has no
                // playlist or still holds the old list, so the service can be moved onto the new
                // one.
                boolean keepService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Each loaded list gets repeat OFF and the shuffle mode from getPlaylistMode,
                // regardless of what the file held.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist list = Radio86903_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Runs after the field already points at the new list, so it aligns the
                    // service's current index and playback state with the new list before the
                    // adapter shows it.
                    syncServicePlaylist(playlist);

                    setupList();

                    // A loaded list is written straight back through the manager with the modes
                    // just applied.
                    savePlaylist();

                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // After a reload the time blink is restarted when the service is paused on
                    // this list, because a fresh UI pass clears it.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except no save is started here because expandPlaylist
                // already asked the manager to save after expanding; the refresh spinner is hidden
                // even when no list came back.
                boolean keepService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist list = Radio86903_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupList();

                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING needs action here,
                // stopping the refresh spinner that expandPlaylist started.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");

                if (statusStr == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A single Toast is kept and its text replaced, so quick repeated mode changes update one
     * toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view once, so the time shows on one tick and hides on the next;
            // stopTimeBlink forces it visible again.
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev396765.app378077.R.string.Radio86903_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev396765.app378077.R.string.Radio86903_activity_title);

        // The controls are inflated from radio_controls into the stub; with View.NO_ID as the
        // inflated id the inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev396765.app378077.R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev396765.app378077.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and may also be looked up later in updatePlayPauseButtons;
        // each one routes taps to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev396765.app378077.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev396765.app378077.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.mivorio.dev396765.app378077.R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev396765.app378077.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The adapter is attached later in setupList; savePlaylistState and setupList use this
        // manager to save and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource has not been looked up yet; the share paths need it for
        // their fallback text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        // Restores the dialog and status state; a saved item means an info lookup was cut short,
        // which also counts as getting track info and forces a fresh load below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Bundle keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (currentItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved status text is put back before any playlist or service exists, so the
            // title does not flash empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Defaults to -1 so a normal launch does not autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; setupList and onServiceConnected only autoplay track 0 when
        // this is true.
        pendingAutoPlay = false;

        // When the manager is not already loading, decide how to obtain the list; otherwise its
        // result will arrive by broadcast to the receiver registered in onStart.
        if (!Radio86903_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev396765.app378077.R.array.Radio86903_track_types,
                    com.mivorio.dev396765.app378077.R.array.Radio86903_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age: one day, or none when restoring track info.
                long maxAge;

                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 1000L * 60L * 60L * 24L;
                }

                // The manager loads the JSON file and answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED; a maxAge of 0 means any stored copy is too old.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from four parallel resource arrays,
                // using the same path and id that expandPlaylist sets.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio86903" + "/" + "radio_playlist_378077_396765_86903";

                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        com.mivorio.dev396765.app378077.R.array.Radio86903_track_files,
                        com.mivorio.dev396765.app378077.R.array.Radio86903_track_titles,
                        com.mivorio.dev396765.app378077.R.array.Radio86903_track_descriptions,
                        com.mivorio.dev396765.app378077.R.array.Radio86903_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                setupList();
            }
        } else {
            // A restored bundle already carries these flags, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev396765.app378077.R.array.Radio86903_track_types,
                        com.mivorio.dev396765.app378077.R.array.Radio86903_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is mid-expand, show the refresh spinner or remember to show it once
            // the menu exists.
            if (Radio86903_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev396765.app378077.R.id.contentAdLayout);

        AdHelper.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyTheme to take the foreground colour from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task stops its callback from touching dialogs after the activity is gone.
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }

        currentItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * After coming back from stopped, an EXPANDED manager status triggers a fresh expand and a
     * SAVED status a reload allowing up to one day (86,400,000 ms) of age; other statuses leave
     * the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio86903_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and the current track are written before the activity can be killed.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Writes the keys that onCreate reads back; the dialog scroll offset is captured only while
     * the info dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (currentItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", currentItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
     * Attaches an adapter on first call and afterwards swaps in the current playlist, restores the
     * saved scroll row, then consumes a pending autoplay only once both the playlist and the
     * service are available.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist,
                    com.mivorio.dev396765.app378077.R.layout.audio_list_row_radio86903);

            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Row 0 when nothing has been saved; the value comes from savePlaylistState.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without the service the autoplay request stays pending for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            Playlist audioList = audioService.getPlaylist();

            boolean isSame = playlist.isSamePlaylist(audioList);

            // && binds tighter than ||, so this reads stopped OR (paused AND a different list);
            // for example a service playing another list, or paused on this same list, is left
            // alone.
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                playTrack(autoPlayTrack);
            }

            // The requested track is dropped after one try, even when the service was busy and
            // nothing was played.
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            Playlist audioList = audioService.getPlaylist();

            boolean isSame = playlist.isSamePlaylist(audioList);

            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                playTrack(0);
            }
        } else {
            // Neither request is pending, so pendingAutoPlay is left as it is.
            return;
        }

        pendingAutoPlay = false;
    }

    /**
     * Moves the playlist cursor to index, hands the playlist to the service and sends the play
     * action with TRACK_INDEX; nothing is sent unless the adapter returns an item for that index
     * and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached view makes refreshPlaybackUi fetch the view again and write the
            // new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                // When not bound yet, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }


    /**
     * The pause button is shown only when playing is requested and the service holds this
     * playlist; otherwise the play button is shown, so the two are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev396765.app378077.R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev396765.app378077.R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the two managed dialogs; the info dialog's OK and cancel both clear showingTrackInfo
     * so it is not saved as open, and cancelling the progress dialog cancels the loader and
     * removes the dialog so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(com.mivorio.dev396765.app378077.R.layout.audio_track_info, null);

                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev396765.app378077.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = infoBuilder.create();

                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(com.mivorio.dev396765.app378077.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            currentItem = null;

                            // removeDialog is only reached when a loader was running; otherwise
                            // the cancelled dialog stays registered.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog from the trackInfo fields; each optional section hides its
                // heading, divider line and text together when its value is null or empty, and a
                // missing title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = null;

                    tv = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.title_text);

                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(com.mivorio.dev396765.app378077.R.string.track_has_no_title));
                    }

                    tv = null;

                    View header = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.artist_line);

                    tv = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    tv = null;
                    line = null;
                    header = null;

                    header = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.album_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    tv = null;
                    line = null;
                    header = null;

                    header = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.year_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    tv = null;
                    line = null;
                    header = null;

                    header = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    tv = null;
                    line = null;
                    header = null;

                    header = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.description_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable so it runs after
                            // the new text has been laid out; scrolling before layout would have
                            // no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev396765.app378077.R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;

            // Preparing the progress dialog is what starts the lookup: live streams use
            // StreamInfoTask unless the URL already failed, assets use MetadataLoadTask and other
            // items RemoteInfoTask, and each result dismisses this dialog and shows the info
            // dialog.
            case DIALOG_PROGRESS: {
                final AudioItem item = currentItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            currentItem = item;

                            StreamInfoTask.LoadListener streamListener = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The task reports the error before the empty info, so the URL
                                    // is remembered before showTrackInfo runs and the analytics
                                    // label there reads it.
                                    lastBadHtml = url;
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            loaderTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A URL that already failed gets the empty info at once instead of
                            // another network request.
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        // Non-stream items share one callback: it clears the loader state,
                        // dismisses the progress dialog and fills the fields, using "" for artist,
                        // album and year when metadata is null.
                        currentItem = item;

                        MetadataCallback l = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                loaderTask = null;
                                currentItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = item.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        // Asset paths are joined with the playlist folder; for example folder
                        // "radio" and uri "a.mp3" give "radio/a.mp3".
                        if (item.isAsset()) {
                            MetadataLoadTask metaLoader = new MetadataLoadTask(l);

                            loaderTask = metaLoader;

                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(path);

                                metaLoader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loaderTask = null;
                                currentItem = null;

                                // The dialog is removed through the handler, so it runs after
                                // onPrepareDialog has returned for this same dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask info = new RemoteInfoTask(l);

                            loaderTask = info;
                            info.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed through the handler
                    // and the failure is only logged to analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; ids with no branch are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == com.mivorio.dev396765.app378077.R.id.play) {
            // Play resumes the playlist's current index, or 0 when there is no playlist; the
            // service must already be bound, otherwise the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio86903");
            }
        } else if (viewId == com.mivorio.dev396765.app378077.R.id.pause) {
            // Pause and stop are requests to the service; the receiver updates the buttons when
            // the state broadcast arrives.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                startService(intent);
            }
        } else if (viewId == com.mivorio.dev396765.app378077.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
        }  else if (viewId == com.mivorio.dev396765.app378077.R.id.prev) {
            // When the service holds this list the service moves the track; otherwise only the
            // local cursor moves and the rows are redrawn, with nothing played.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev396765.app378077.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == com.mivorio.dev396765.app378077.R.id.next) {
            // Same split as previous: the service advances if it holds this list, else the local
            // cursor advances with a MANUAL reason.
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());

                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev396765.app378077.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == com.mivorio.dev396765.app378077.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode; any mode other
            // than SEQUENTIAL switches to SEQUENTIAL.
            String toastText = null;
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(com.mivorio.dev396765.app378077.R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(com.mivorio.dev396765.app378077.R.string.audio_shuffle_is_off);
            }

            setShuffleMode(mode, toastText);
        } else if (viewId == com.mivorio.dev396765.app378077.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or null
            // mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastText = null;

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(com.mivorio.dev396765.app378077.R.string.repeating_current_song);

                    setRepeatMode(mode, toastText);

                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(com.mivorio.dev396765.app378077.R.string.repeating_all_songs);

                    setRepeatMode(mode, toastText);

                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toastText = getString(com.mivorio.dev396765.app378077.R.string.repeat_is_off);

                    setRepeatMode(mode, toastText);

                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start so a preference changed elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this,
                    AudioService.class);

            // The START action only creates and binds the service; playback begins through the
            // play action sent elsewhere.
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService's return value is stored, so cacheBound is true as soon as the bind is
            // accepted, before onServiceConnected runs.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, keeping registration paired with start and stop.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");

            broadcastFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");

            broadcastFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.PLAYLIST_LOADED");

            broadcastFilter.addAction("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        // Brings the controls up to date if the service is already bound; otherwise
        // onServiceConnected does this.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when it came from the manager and no save is already running
        // there.
        if (playlistExpandable && !Radio86903_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the sync task stops it from writing cache states after the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is undone too; the connection is registered from the bindService call on.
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
            localBroadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Cached views are forgotten so they are looked up again; a null trackTitleView also makes
        // the next refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The spinner is collapsed; onCreateOptionsMenu starts it again only if
        // startProgressWhenReady is set again.
        hideRefreshProgress();
        // onServiceConnected starts the blink again while paused.
        stopTimeBlink();
    }

    /**
     * The share item is shown as an action when enabled, and the refresh item is kept only for
     * expandable lists; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.mivorio.dev396765.app378077.R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev396765.app378077.R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(com.mivorio.dev396765.app378077.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev396765.app378077.R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(com.mivorio.dev396765.app378077.R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;

            menu.removeItem(com.mivorio.dev396765.app378077.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave handled false, including both shuffle items, also go to the superclass and
     * return its answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows a toast; the list is not scrolled.
            case com.mivorio.dev396765.app378077.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev396765.app378077.R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case com.mivorio.dev396765.app378077.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case com.mivorio.dev396765.app378077.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case com.mivorio.dev396765.app378077.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;

            case com.mivorio.dev396765.app378077.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;

            case com.mivorio.dev396765.app378077.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;

            case com.mivorio.dev396765.app378077.R.id.refresh:
                // The scroll position is saved before the list is rebuilt and reloaded by the
                // expand.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio86903");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;

                break;

            case com.mivorio.dev396765.app378077.R.id.share:
                String trackTitle = "";

                // Share text prefers the service's now-playing text wrapped in listening_to,
                // followed by the stream URL for remote items; otherwise the local current item is
                // described; if both give nothing the app name is used, so the text is never
                // empty.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();

                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(com.mivorio.dev396765.app378077.R.string.no_track))) {
                        trackTitle = getString(com.mivorio.dev396765.app378077.R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(com.mivorio.dev396765.app378077.R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(shareIntent);

                handled = true;

                break;

            case com.mivorio.dev396765.app378077.R.id.stop:
                // Stop is marked handled even when the service is not bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }

                handled = true;

                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int trackPosition) {
        if (trackPosition < 0) {
            return;
        }

        playTrack(trackPosition);

        // Analytics code
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio86903");
    }

    /**
     * Each entry's group id picks the action in onContextItemSelected and its item id carries the
     * row position; invalid positions get no header and no entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev396765.app378077.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev396765.app378077.R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony hardware, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, com.mivorio.dev396765.app378077.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, com.mivorio.dev396765.app378077.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, com.mivorio.dev396765.app378077.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, com.mivorio.dev396765.app378077.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator; when the menu does not
     * exist yet, the flag defers it to onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even without a menu, so a later menu does not start a spinner
     * for an expand that has already ended.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // A background of -1 means no colour was picked, so the controls keep their background;
        // the foreground is passed on, where -1 also means use the theme.
        if (background != -1) {
            toolbarColor = background;

            LinearLayout layout = (LinearLayout)findViewById(com.mivorio.dev396765.app378077.R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(foreground);
    }

    /**
     * The primary colour comes from the given foreground or, for -1, from the toolbar theme; it
     * tints the play, pause and stop icons and colours the title and time texts, and the accent
     * colour is derived from it.
     */
    private void applyTheme(int foregroundInt) {
        if (foregroundInt == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev396765.app378077.R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = foregroundInt;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev396765.app378077.R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(com.mivorio.dev396765.app378077.R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(com.mivorio.dev396765.app378077.R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(com.mivorio.dev396765.app378077.R.id.track_title);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(com.mivorio.dev396765.app378077.R.id.time_current);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(com.mivorio.dev396765.app378077.R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackMenu; -1 means the entry did not
        // come from a row.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(position);

                // Analytics code
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio86903");

                break;

            case 16: // Pause
                // Pause acts only when the service holds this list and the chosen row is its
                // current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;

            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                }

                break;

            // Resets a row's saved position to 0; for the current track the player is released
            // first, and the rows are redrawn only if something changed.
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrent =  playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.releasePlayer();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;


            // The ringtone, notification and alarm entries check write-settings first; with it
            // allowed they go on to the storage permission, otherwise the settings screen comes
            // first and onActivityResult resumes the flow.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }

                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }

                break;

            // Shares describeTrack's text for the row, or the app-name fallback when the
            // description is empty.
            case 4:
                if (shareEnabled) {
                    AudioItem a = null;
                    Intent shareIntent = null;
                    String text = null;

                    if (this.playlist != null) {
                        a = this.playlist.getItem(position);

                        if (a != null) {
                            text = describeTrack(a);

                            if (text.length() == 0) {
                                text = getString(com.mivorio.dev396765.app378077.R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.mivorio.dev396765.app378077.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev396765.app378077.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Download-then-play for non-live downloadable items: the play intent is wrapped in a
            // PendingIntent that the cache service fires once the file is downloaded.
            case 11:
                if (playlist != null) {
                    AudioItem a = playlist.getItem(position);

                    if (a != null && a.isDownloadable() && !a.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct
                        // from earlier ones, since the system reuses a PendingIntent with an equal
                        // intent and the same request code.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = a.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this,
                                AudioService.class);

                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio86903_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", trackTitle);
                        }

                        // The load PendingIntent lets the play request reload this screen's
                        // playlist file through the manager.
                        Intent loadIntent = Radio86903_PlaylistManager.createLoadIntent(this, "Radio86903_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playService = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (playService != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the same URI and autoplay PendingIntent to
                            // the service.
                            if (cacheService != null) {
                                cacheService.download(a.uri, false, true, playService);
                            } else {
                                Intent downloadPlayIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadPlayIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", a.uri);
                                downloadPlayIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                downloadPlayIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playService);

                                startService(downloadPlayIntent);
                            }

                            // Analytics code
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio86903");
                        } else {
                            Toast.makeText(this, com.mivorio.dev396765.app378077.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Queues a download without playing, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem a = playlist.getItem(position);

                    if (a != null && a.isDownloadable() && !a.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(a.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", a.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem a = playlist.getItem(position);

                    if (a != null) {
                        cacheService.cancelDownload(a.uri);
                    }
                }

                break;

            // Deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem a = playlist.getItem(position);

                    if (a != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(a.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", a.uri);

                            startService(deleteIntent);
                        }
                    }
                }

                break;

            // Setting currentItem before showDialog matters: onPrepareDialog reads it to start the
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem a = playlist.getItem(position);

                    if (a != null) {
                        a.type.isLiveStream();

                        currentItem = a;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Asks the manager to load the JSON file, treating stored copies older than maxAge
     * milliseconds as missing; the answer comes back as a broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.action.LOAD", null, this,
                Radio86903_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86903_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Seeds the manager's static slot with an empty list carrying path, source, modes and id, then
     * asks it to fill the list from four resource arrays and save it; the refresh spinner starts
     * and is stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86903_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio86903" + "/" + "radio_playlist_378077_396765_86903";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio86903_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev396765.app378077.R.array.Radio86903_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev396765.app378077.R.array.Radio86903_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev396765.app378077.R.array.Radio86903_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev396765.app378077.R.array.Radio86903_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86903_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        updateRefreshAction();
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's playback state name and current index; commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * The playlist passes to the manager through its static slot, which must be set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio86903.PlaylistManager.action.SAVE", null, this,
                Radio86903_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86903_playlist.json");

        Radio86903_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Order of precedence: stored preference, then the playlist's mode, then the service's, then
     * SEQUENTIAL; for example no stored value and no playlist but a bound service gives the
     * service's mode. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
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
     * Applies the mode to both the local and the service playlist and stores its name under
     * PLAYLIST_MODE, which getPlaylistMode reads first; a null message, as from the menu items,
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioList = null;

        if (audioService != null) {
            audioList = audioService.getPlaylist();
        }

        if (audioList != null) {
            audioList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is given the mode and it is stored under REPEAT_MODE; the load and expand paths
     * here set repeat OFF instead of reading that preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored so no blank toast appears.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);

            toast.show();
        }
    }

    private void setTrackTitle(String message) {
        // statusText is stored even when the view is missing, so it can be saved and restored.
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.mivorio.dev396765.app378077.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.mivorio.dev396765.app378077.R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Finds the seek bar again after onStop cleared it, then zeroes it and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev396765.app378077.R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // Does nothing until the time view has been found; otherwise it forces the view visible so
        // a stop mid-blink does not leave the time hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat modes, separate from the activity
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The service instance comes from the binder's serviceRef; after that the
                    // controls are refreshed and the blink restarts if this list is paused.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

                    serviceBound = true;

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }

                    if (playlist == null || audioService == null) {
                        return;
                    }

                    Playlist audioList = audioService.getPlaylist();

                    // Three cases for the service's list: empty or missing, it takes this
                    // playlist; same list, this screen adopts the service's instance; a different
                    // list is left playing untouched.
                    if (audioList == null || audioList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(audioList)) {
                        // Adopt the service's playlist so the list shows the track actually playing.
                        playlist = audioList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioList);
                        }
                    }

                    // A pending autoplay from the launching intent or from pendingAutoPlay runs
                    // now that the service is bound.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared; audioService keeps its last value until onDestroy.
                    serviceBound = false;
                }
            };

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newList) {
        // The current index is recomputed only when the service list does not match and is the
        // same playlist; when the service's index no longer points at the item it plays, the item
        // is found in the new list by identity, then by URI, and -1 leaves the new index
        // unchanged.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            index = newList.indexOf(currentTrack);

                            if (index == -1) {
                                index = newList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before the service is
                // switched to it.
                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", plus " "
     * and the path when the item shows its path. With no title the path alone is used. A non-empty
     * result is wrapped in the listening_to string; otherwise the result is "".
     */
    private String describeTrack(AudioItem item) {
        // Empty text, from a null item or one with neither title nor URI, makes the result "" so
        // callers can fall back to the app name.
        String text = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = false;

                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasAlbum = false;

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasYear = false;

                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }

                // Joins whichever of artist, album and year are present with ", "; for example
                // only album "B" gives "Song (B)" and artist "A" with album "B" gives "Song (A,
                // B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String parenthesis = trackTitle;
                    parenthesis += " (";

                    if (hasArtist) {
                        parenthesis += trackArtist;

                        if (hasAlbum) {
                            parenthesis += ", " + trackAlbum;
                        }

                        if (hasYear) {
                            parenthesis += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        parenthesis += trackAlbum;

                        if (hasYear) {
                            parenthesis += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        parenthesis += trackYear;
                    }

                    parenthesis += ")";

                    trackTitle = parenthesis;
                }

                // Remote items get their URI appended after a space, so the shared text carries
                // the stream address.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                text = trackTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return text.length() > 0 ? getString(com.mivorio.dev396765.app378077.R.string.listening_to, text) : "";
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so the
     * result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the pending action, then either asks for the storage permission, first explaining it
     * when the system suggests a rationale, or, when already granted, starts setting the sound
     * right away; the type doubles as the permission request code.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermType = type;
        pendingPermPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio86903.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermType);

                                break;

                            default:
                                // Any button but OK abandons the pending action.
                                pendingPermType = -1;
                                pendingPermPosition = -1;

                                break;
                        }
                    }
                };

                String message = getString(com.mivorio.dev396765.app378077.R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermType = -1;
                        pendingPermPosition = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // Maps the menu type to the ringtone type: 1 to 1, 2 to 2 and 3 to 4, the values
        // ringtoneTypeName accepts.
        switch (type) {
            case 1:
                startSetRingtone(position, 1);

                break;

            case 2:
                startSetRingtone(position, 2);

                break;

            case 3:
                startSetRingtone(position, 4);

                break;

            default:
                break;
        }

        pendingPermType = -1;
        pendingPermPosition = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult picks the flow up from there.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingPermType = type;
        pendingPermPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));

                        startActivityForResult(intent, 50);

                        break;

                    default:
                        pendingPermType = -1;
                        pendingPermPosition = -1;

                        break;
                }
            }
        };

        String message = getString(com.mivorio.dev396765.app378077.R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermType = -1;
                pendingPermPosition = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    private void startSetRingtone(int position, int ringtoneType) {
        // MEDIA_MOUNTED is the value Environment.getExternalStorageState returns when external storage
        // can be used.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage must be mounted writable; any other state stops here with a toast.
            Toast.makeText(this, getString(com.mivorio.dev396765.app378077.R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (this.playlist != null) {
            AudioItem a = null;

            if (this.playlist.isValidIndex(position)) {
                a = this.playlist.getItem(position);
            }

            if (a != null) {
                // Live streams are refused, since there is no file to use as a sound.
                if (a.type.isLiveStream()) {
                    Toast.makeText(this, getString(com.mivorio.dev396765.app378077.R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    return;
                }

                // Type 1 (ringtone) needs telephony hardware; notification and alarm sounds do
                // not.
                if (!hasPhone() && ringtoneType == 1) {
                    Toast.makeText(this, com.mivorio.dev396765.app378077.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // The service gets the item, its folder and the type; SetRingtoneReceiver listens
                // for its RINGTONE_SET and ERROR broadcasts.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", a);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, com.mivorio.dev396765.app378077.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.mivorio.dev396765.app378077.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the types 1, 2 and 4 passed by startSetRingtone; anything else throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int textId;

        switch (ringtoneType) {
            case 1:
                textId = com.mivorio.dev396765.app378077.R.string.ringtone;
                break;

            case 2:
                textId = com.mivorio.dev396765.app378077.R.string.notification_sound;
                break;

            case 4:
                textId = com.mivorio.dev396765.app378077.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(textId);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev396765.app378077.R.id.contentAdLayout);

        AdHelper.loadBanner(this, layout);
    }

    private boolean hasPhone() {
        // Assumes a phone when the TelephonyManager cannot be obtained.
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(
                Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * Acts only when the service holds this playlist; the title is written only when the cached
     * title view is null, and the progress updater is restarted one second out when the service is
     * playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int trackPosition = audioService.getPosition();

                // A position of -1 from the service is shown as 0:00.
                if (trackPosition != -1) {
                    setTimeText(TimeFormatter.format(trackPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback first keeps repeated refreshes from stacking several
                    // updater loops.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The same listener serves both buttons; it tells them apart by the which argument.
        builder.setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Polls the service once a second, updating the seek bar and time text, and reposts itself
     * only while the service is playing, through the seek bar when it exists or the time view
     * otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int trackPosition = audioService.getPosition();

                if (trackPosition != -1) {
                    seekBar.setProgress(trackPosition);
                    setTimeText(TimeFormatter.format(trackPosition));
                } else {
                    seekBar.setProgress(trackPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            } else {
                int trackPosition = audioService.getPosition();

                if (trackPosition != -1) {
                    setTimeText(TimeFormatter.format(trackPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen; if the permission is now allowed the
        // pending action continues with the storage step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermType != -1 && pendingPermPosition != -1) {
                    requestStoragePermission(pendingPermType, pendingPermPosition);
                }
            } else {
                pendingPermType = -1;
                pendingPermPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;

        // Request codes 1 to 3 come from requestStoragePermission; a grant starts the matching
        // sound type, using the position stored when the request began.
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    startSetRingtone(pendingPermPosition, 1);
                }

                break;

            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    startSetRingtone(pendingPermPosition, 2);
                }

                break;

            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    startSetRingtone(pendingPermPosition, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared whatever the outcome, including unrelated request codes.
        pendingPermType = -1;
        pendingPermPosition = -1;
    }

    private void showTrackInfo(final AudioItem a, final TrackMetadata2 b) {
        // Clearing the loader and item first means a later cancel of the progress dialog finds no
        // task to cancel.
        loaderTask = null;
        currentItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, which is created with the activity on the
            // main thread, so it runs there even when the task's callback does not.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    fillTrackInfo(a, b);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    Radio86903.this.showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewHtml(a.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem a, TrackMetadata2 b) {
        String shoutcast;

        // The empty stream info is compared by reference; real metadata appends the song title
        // after two line separators, for example "Station", blank line, "Song".
        if (b != null && b != TrackMetadata2.getEmptyStreamInfo()) {
            String crLf = System.getProperty("line.separator");

            trackInfoTitle = b.getSongTitle().length() > 0 ?
                    a.title + crLf + crLf + b.getSongTitle() : a.title;

            // Builds five lines: online or offline from a non-zero status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(b.status != 0 ? com.mivorio.dev396765.app378077.R.string.metadata_status_online
                            : com.mivorio.dev396765.app378077.R.string.metadata_status_offline)).append(crLf)
                    .append(getString(com.mivorio.dev396765.app378077.R.string.metadata_current_listeners,
                            b.currentListeners, b.uniqueListeners)).append(crLf)
                    .append(getString(com.mivorio.dev396765.app378077.R.string.metadata_peak_listeners,
                            b.peakListeners)).append(crLf)
                    .append(getString(com.mivorio.dev396765.app378077.R.string.metadata_max_listeners,
                            b.maxListeners)).append(crLf)
                    .append(getString(com.mivorio.dev396765.app378077.R.string.metadata_bitrate,
                            b.bitrate)).toString();
        } else {
            trackInfoTitle = a.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Streams have no artist, album or year, so those sections are emptied and hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = a.description;
    }

    private boolean isNewHtml(String urlStr) {
        // A null URL counts as not new, so it is never queried.
        return urlStr != null && !urlStr.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // The cache path is resolved by the service, so this returns false whenever the cache
        // service is not bound.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Created during construction, so it posts to the main thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once bound, the cache file is chosen and loaded, then a sync task reconciles each
            // row's cache state; onStop cancels that task.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio86903_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio86903.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect clears only these two fields; cacheService itself keeps its last value.
            infoLoader = null;
        }
    };

    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask infoLoader;

    // Reconciles the audio cache state of every playlist item with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist and both services through it.
         */
        Radio86903 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist list = activity.playlist;
            AudioService currentService = activity.audioService;
            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (list != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean readable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean playing = list.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another list, an empty item is used so no row matches
                    // as the current track.
                    AudioItem currentTrack = playing ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem a = list.getItem(i);

                        if (a == null) {
                            continue;
                        }

                        String cachePath = a.uri;
                        boolean found = a.isSameAs(currentTrack);

                        if (activity.cacheService.hasItem(cachePath)) {
                            CacheItem ci = activity.cacheService.getCacheItem(cachePath);

                            // A pinned item stays cached only on readable storage with its file
                            // present.
                            if (ci.cached) {
                                if (!(readable && activity.cachedFileExists(ci.fileName))) {
                                    activity.cacheService.setItemCached(cachePath, false);

                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (readable && activity.cachedFileExists(ci.fileName)) {
                                    activity.cacheService.setItemCached(cachePath, true);
                                } else {
                                    activity.cacheService.setItemStatus(cachePath,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = ci.state;

                            // Queued downloads resume only when the network state allows
                            // downloading and the item is a downloadable non-live file.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (a.isDownloadable() && !a.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(a.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playing || !found)) {
                                activity.cacheService.setItemStatus(cachePath,
                                        CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // The current track's row is set to STREAMING, PLAYING or PAUSED from the
                        // service; a stopped service leaves it unchanged.
                        if (playing && found) {
                            if (currentService.isPlaying()) {
                                if (currentService.isStreaming()) {
                                    activity.cacheService.setItemStatus(cachePath,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(cachePath,
                                            CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (currentService.isPaused()) {
                                activity.cacheService.setItemStatus(cachePath, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playback states
                    // change.
                    int count = list.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem a = list.getItem(i);

                        if (a == null) {
                            continue;
                        }

                        String cachePath = a.uri;

                        if (activity.cacheService.hasItem(cachePath)) {
                            CacheItem ci = activity.cacheService.getCacheItem(cachePath);

                            if (ci.cached) {
                                if (readable && activity.cachedFileExists(ci.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setItemCached(cachePath, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (readable && activity.cachedFileExists(ci.fileName)) {
                                    activity.cacheService.setItemCached(cachePath, true);
                                } else {
                                    activity.cacheService.setItemStatus(cachePath,
                                            CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            // Returns whether any cache state changed, which decides if the rows are redrawn.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
