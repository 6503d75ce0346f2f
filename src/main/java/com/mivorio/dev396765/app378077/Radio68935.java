/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService tracking downloaded copies of tracks. onCreate either builds the playlist
 * straight from resource arrays or asks Radio68935_PlaylistManager to load or expand it; the
 * result comes back as a local broadcast and replaces the shared playlist field. onStart binds
 * both services and registers three local receivers, and onStop unbinds and unregisters them, so
 * these calls must stay paired. When the audio service connects, the activity either adopts the
 * service's matching playlist or hands over its own, then plays any pending auto-play track. Track
 * info goes through two managed dialogs: a progress dialog starts a background fetch whose
 * callback fills the trackInfo fields and opens the info dialog, and setting a ringtone first
 * passes the write-settings and storage permission steps.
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
 * Acts as the click listener for the player buttons, the row-tap listener and the row context-menu
 * builder handed to AudioListAdapter in populateList, so all three kinds of input land in this one
 * object.
 */
public class Radio68935 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity, and isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Get an identifying name for this activity, used in analytics logging.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68935_activity_title);
    }
    
    /**
     * Get the name for this "type" of activity, used in analytics logging.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected void setContentView() {
        // audio_main has to provide the recycler, music_controls stub and contentAdLayout views,
        // because onCreate looks them up right after this layout is set.
        setContentView(R.layout.audio_main);
    }

    /**
     * Analytics event name for this activity, based on the lowercased activity type.
     */
    private static String analyticsEventName() {
        // Lowercases the fixed type string, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Passed to the playlist manager on every load, save and expand, so all three operations act
     * on the same stored file.
     */
    private static final String PLAYLIST_FILENAME = "Radio68935_playlist.json";
    /**
     * Set as the cache service's current file when the cache service connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Loaded through requestLoad when the cache service connects, right after the current file has
     * been set.
     */
    private static final String STREAM_CACHE_FILENAME = "Radio68935_cache.dat";

    /**
     * The three ringtone codes serve both as runtime permission request codes and as values of
     * pendingPermissionRequest. They map to RingtoneManager types in setRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    /**
     * Dialog ids for showDialog. They share values with the permission request codes above, but
     * dialog ids and permission codes travel through separate callbacks and never meet.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this
     * code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true when the activity hands over its non-configuration instance and set back to
     * false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist is managed by Radio68935_PlaylistManager instead of being built
     * directly. It decides whether onRestart reloads and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is restored from saved state so the item
     * survives rotation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready. It is
     * cleared after use so playback starts at most once.
     */
    private boolean autoPlayPending;

    /**
     * The list of stations shown and handed to the service. onServiceConnected may replace it with
     * the service's own instance so that both sides share the current index and state.
     */
    private Playlist playlist;
    
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * The visibility to apply on the next tick. It starts false, so the first tick hides the time.
     */
    private boolean timeVisible = false;
    
    /**
     * Created on the main thread, so the dialog work that task callbacks post through it runs on
     * the UI thread.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Holds -1 until onCreate resolves the real resource id; share texts use it for the app name.
     */
    int appNameResId = -1;

    /**
     * The display rotation at creation time, or -1 if no display was returned.
     */
    private int initialRotation = -1;

    /**
     * Set when the binder connects. onStop does not clear it, so after a restart it still points
     * at the last service, and onDestroy sets it to null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. This stops onStart from binding again while a connection
     * is still pending, and onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, which is true once binding has started,
     * and again when the connection arrives.
     */
    private boolean cacheBound;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, in onServiceConnected or populateList, whichever runs first with both the
     * playlist and the service available.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * The ringtone action (codes 1 to 3) and the row it applies to, kept while permission dialogs
     * and the settings screen are shown. -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick repeated mode toggles replace the message instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * A receiver field is non-null exactly while it is registered: onStart creates and registers
     * it, and onStop unregisters it and sets it to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Contents of the track info dialog, filled by the metadata callbacks and read in
     * onPrepareDialog. They are saved in onSaveInstanceState so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * URL of the last stream whose info page failed with an HTTP or bad-HTML error. It is volatile
     * because the stream task's error callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. Non-null means a fetch is under way, and
     * onSaveInstanceState stores it so the fetch can restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The info dialog's content view, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    private CacheSyncTask cacheSyncTask;

    /**
     * The metadata task currently running. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask2 infoTask;
    /**
     * Refreshes the seek bar and elapsed time from the service and posts itself again one second
     * later for as long as the service reports playing, so the chain ends by itself on pause or
     * stop. A position of -1 means nothing is loaded and shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            // The chain is posted on whichever view exists, the seek bar first, and onStop removes
            // the runnable from both views.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private TrackInfoTask cacheHelper;
    /**
     * The last text passed to setTrackTitle. It is saved and restored, and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    // Controls
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The primary swatch color from the toolbar, applied to the controls strip background.
     */
    private int toolbarColor;

    /**
     * Handles the control buttons. Play, pause and stop are sent as intents through startService,
     * so the service receives each one as a start command. Previous and next only move the local
     * cursor when the service is playing some other playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is handed over before the play intent, so the service starts
                    // the given index in this list. Without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventTitle = analyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68935");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service plays this list, the service moves and plays the previous
                // track. Otherwise only the list cursor moves and the rows are redrawn so the
                // highlight follows it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL, SHUFFLE included, switches back to SEQUENTIAL,
                // so a tap always toggles between the two.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist
                // or a null mode counts as OFF, so the first tap turns on ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the content ad container once the base class signals that delayed
        // ads may load.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is read through the binder's serviceRef. The null checks below cover the
            // case where the reference returns no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the now-playing views before the playlists are reconciled. This has an
            // effect only when the service already holds this activity's playlist.
            updateNowPlaying();
            // Show animation if we're paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkAnimator != null)
                    blinkAnimator.start();
            }
            // If the service holds a non-empty playlist, it is adopted only when it is the same
            // playlist, so both sides share one instance and one index, and a different list being
            // played is left alone. If the service has no playlist or an empty one, it gets this
            // activity's list. Auto-play is switched off in both cases.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a playlist; take it over if it is this one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // No playlist in the service yet, hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the generic track-0
                // request. Both are cleared, so a later reconnect does not start playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value, so code that checks
            // only for null may still use it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.requestLoad(STREAM_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio68935.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Does nothing unless the service is playing this activity's playlist. The title is written
     * only when the title view has not been looked up yet, which is the case after playTrack or
     * onStop sets it to null.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the updater before posting it keeps a single progress chain
                    // running, however often this method is called.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // Passes the service's playing flag; updateControls then checks again that the playing
            // list is this one.
            updateControls(audioService.isPlaying());
        }
    }

    // True when the audio service is bound and holds this activity's playlist
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's state, position, text, track and error broadcasts, and ignores every
     * one of them while the service is playing some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlaybackState constant; a
                // missing or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Resets the seek bar, time and buttons, and stops the pause blink with the
                    // time visible again. The title is cleared unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Treated as playing for the buttons, so pause is offered while the stream
                    // buffers, and the position starts again at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Paused:
                        // Shows the play button and starts blinking the elapsed time.
                        updateControls(false);
                        if (blinkAnimator != null)
                            blinkAnimator.start();
                        break;
                    default:
                        break;
                }
                // Redraws the rows after every state change so the row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0)
                    status = getString(R.string.no_track);
                else
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        status = "";
                setTrackTitle(status);
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so onSaveInstanceState
     * still saves the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks up the time view on first use and keeps it, because the controls come from a stub that
     * is inflated at run time.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * The argument is the service's playing flag. Pause shows only when the service plays this
     * playlist. For example, with another list playing, animate is true but play stays visible.
     */
    private void updateControls(boolean animate) {
        boolean playing = animate && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The index is set on the playlist first, so the list handed to the service already points at
     * the chosen track. No adapter or no item at that row means nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null ? null : (AudioItem) adapter.getItem(index));
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(intent);

            // Setting the cached title view to null makes updateNowPlaying fetch the view again
            // and write the new track's title.
            trackTitleView = null;

            // If the connection has dropped while the old service object is still held, the
            // service is bound again, and onServiceConnected refreshes the views later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }
    
    /**
     * TrackClickListener method. Called when the row is clicked.
     *
     * @param position Position of the row that registered a click
     */
    @Override
    public void onTrackClick(int position) {
        // RecyclerView reports NO_POSITION as -1 for rows in transit, so negative positions are
        // ignored.
        if (position < 0)
            return;
        playTrack(position);

        String eventTitle = analyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68935");
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position;
     * onContextItemSelected reads both back. The track info entry appears only for a real item,
     * and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneAllowed && isPhoneAvailable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no row, so the event goes to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                // If system settings are already writable, the flow goes straight to the storage
                // permission step; otherwise the user is first asked to grant write-settings
                // access. Both paths remember the row, and the event counts as handled.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(SET_RINGTONE_REQUEST_CODE, id);
                    else
                        requestWriteSettings(SET_RINGTONE_REQUEST_CODE, id);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(SET_NOTIFICATION_REQUEST_CODE, id);
                    else
                        requestWriteSettings(SET_NOTIFICATION_REQUEST_CODE, id);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(SET_ALARM_REQUEST_CODE, id);
                    else
                        requestWriteSettings(SET_ALARM_REQUEST_CODE, id);
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Shares the row's description. If that gives no text, the share says the user
                    // is listening to the app itself.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = listeningToText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Stores the item and opens the progress dialog; onPrepareDialog starts
                        // the fetch for it.
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO);
                    }
                }
                break;
            default:
                boolean stateChanged;
                switch (item.getGroupId()) {
                    // Groups 14 and 15 both play the selected row.
                    case 14:
                    case 15:
                        playTrack(id);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68935");
                        return true;
                    // Removes the cached copy, calling the bound cache service directly or sending
                    // it a DELETE intent when it is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    // Cancelling a download is possible only through the bound cache service;
                    // otherwise the menu falls through to the final return.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Queues a download only for downloadable items that are not live streams.
                    // When the cache service is not bound, a DOWNLOAD intent with autoplay off
                    // does the same.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                    return true;
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                        }
                        break;
                    // Download-then-play. The PLAY intent for AudioService is wrapped in a
                    // PendingIntent and handed to the cache service together with a second
                    // PendingIntent that reloads this playlist file. Each PendingIntent gets its
                    // own IdGenerator code because PendingIntents that differ only in extras count
                    // as equal, and flag 0 would reuse the earlier one with its old extras.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                final Playlist plist = playlist;
                                final String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, Radio68935.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                if (plist != null)
                                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", plist.id);
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68935_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                                Intent intent = Radio68935_PlaylistManager.newLoadIntent(Radio68935.this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio68935.this, IdGenerator.next(), intent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(Radio68935.this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null)
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio68935");
                                } else
                                    Toast.makeText(Radio68935.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Resets the row's stored progress to 0. If the row is the service's current
                    // track, the player is released first. cacheState records whether anything
                    // changed, and the rows are redrawn only then.
                    case 18:
                        int cacheState;
                        if (audioService != null && playlist != null) {
                            stateChanged = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                            if (stateChanged) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.releasePlayer();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(id), 0);
                                }
                                cacheState = 1;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                cacheState = 1;
                            }
                            else
                                cacheState = 0;
                            if (cacheState != 0) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Stops playback only when the row is the current track of the playlist the
                    // service holds.
                    case 17:
                        if (audioService != null && playlist != null) {
                            stateChanged = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                            if (stateChanged) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    // Pauses only under the same condition as the stop entry above.
                    case 16:
                        if (audioService != null && playlist != null) {
                            stateChanged = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                            if (stateChanged) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        // Groups that match but change nothing still end here, so the event counts as handled and
        // the base class does not see it.
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager has to be fetched before onStart registers any receiver with it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68935_activity_title);

        // Inflate the playback controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the list can skip re-measuring itself when
        // they change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // True when the info dialog was open or a fetch was under way before recreation. It stops
        // a forced playlist reload, which would otherwise run alongside that dialog.
        boolean restoreTrackInfo;
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            // The keys read here must match the ones onSaveInstanceState writes, this unusual one
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoreTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }

        // check if there's an auto-play track specified
        Intent intent = getIntent();
        if (intent != null)
        {
            // The track index to play automatically, with -1 when the extra is missing.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is made: the flags are
        // only restored or computed, and the spinner is shown while an expand runs.
        if (!Radio68935_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68935_track_types, R.array.Radio68935_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't force a reload while track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built from four parallel resource arrays (files, titles,
                // descriptions and types) and shown at once, without any manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68935/radio_playlist_378077_396765_68935";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68935_track_files, R.array.Radio68935_track_titles, R.array.Radio68935_track_descriptions, R.array.Radio68935_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                populateList();
            }
        } else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68935_track_types, R.array.Radio68935_track_files);
            if (Radio68935_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        // -1 asks for the theme's primary color, because no toolbar swatch is known yet.
        setThemeColor(-1);
    }

    /**
     * Builds "title (album, artist, year)" and leaves out empty parts. For example "A", "", "B"
     * and "2000" give "A (B, 2000)". A URL item appends its URI. An item without a title falls
     * back to the URI alone. A non-empty result is wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title,
                    album = item.album,
                    artist = item.artist,
                    year = item.year;
            boolean withAlbum = album != null && album.length() > 0,
                    withArtist = artist != null && artist.length() > 0,
                    withYear = year != null && year.length() > 0;
            if (title != null && title.length() > 0) {
                text = title;
                if (withAlbum || withArtist || withYear) {
                    text += " (";
                    if (withAlbum) {
                        text += album;
                        if (withArtist)
                            text += ", " + artist;
                        if (withYear)
                            text += ", " + year;
                    }
                    else if (withArtist) {
                        text += artist;
                        if (withYear)
                            text += ", " + year;
                    }
                    else if (withYear)
                        text += year;
                    text += ")";
                }
                // For a remote item the URI follows the text after a space, for example
                // "listening_to" around "A (B, 2000) " followed by the URI.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Pins share to the action bar, or removes it. The refresh item is kept only when a refresh
     * action is needed, and a spinner asked for earlier starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shuffle entries and unknown ids leave handled false, so the base class also gets them.
     * Handled items return true, and the rest return the base class's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text and appends the URI for remote items.
                // With no track loaded, it describes the playlist's current item. An empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, s);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no item is selected, so there is nothing to
                    // describe.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = listeningToText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(Radio68935.this, appNameResId));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.refresh:
                // The scroll position is saved first, because populateList scrolls back to the
                // stored index once the expanded list arrives.
                saveListState();
                expandPlaylist();
                
                String eventTitle = analyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68935");
               Analytics.trackEvent("Radio", "Refresh", null);
                break;
                
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
            return true;
        } else
            return true;
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onRestart() {
        // For a managed playlist, an EXPANDED status expands it again, and a SAVED one reloads the
        // file if it is at most 24*60*60*1000 = 86,400,000 ms old.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68935_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of -1 means no swatch color, so the control strip keeps its background.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);
            if (lay != null)
                lay.setBackgroundColor(toolbarColor);
        }
        setThemeColor(accent);
    }

    /**
     * With -1 the theme's primary color is used. If the toolbar theme attribute does not resolve
     * (0), themeColor keeps its earlier value, 0xdfffffff at first. The accent is then derived
     * from the chosen color, and the buttons and texts are tinted.
     */
    private void setThemeColor(int accent) {
        if (accent == -1) {
            int materialThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (materialThemeResId != 0)
               themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, materialThemeResId));
        }
        else
            themeColor = accent;
        themeAccentColor = themeColor;
        int materialThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (materialThemeResId != 0) {
            int swatchIndex = ThemeUtils.getThemeStyle(this, materialThemeResId);
            themeAccentColor = ThemeUtils.getAccentColor(swatchIndex, themeColor);
        }
        ImageView p = (ImageView) findViewById(R.id.play);
        if (p != null)
            p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        ImageView stp = (ImageView) findViewById(R.id.stop);
        if (stp != null)
            stp.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Semi-transparent white until setThemeColor resolves a color.
     */
    private int themeColor = 0xdfffffff, themeAccentColor = 0xdfffffff;

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding, so that two writes
        // do not overlap.
        if (playlistExpandable && !Radio68935_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // The sync task is cancelled before the services are unbound, because it reads both
        // service fields in the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // Removes the progress chain from both views, because it may have been posted on either
        // one.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (blinkAnimator != null && timeCurrentView != null) {
            blinkAnimator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cached views are set to null so they are looked up again after a restart, which also
        // makes updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and drops any pending start request.
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch so its callback does not open dialogs on a finished
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
            super.onPause();
            // Saves the scroll position on every pause so populateList can return to it.
            saveListState();
            retainingInstance = false;
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made elsewhere takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries a START action and player type 3. serviceBinding is set
            // before binding so that a second onStart before the connection arrives does not bind
            // again.
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // After a restart, audioService still holds the previous service because onStop does not
        // clear it, so the views update at once. On a first start it is null and this call does
        // nothing.
        updateNowPlaying();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
            // Marks that the instance is being retained for a configuration change; onPause resets
            // the flag.
            retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the info dialog is
        // open.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    // True when a cached copy of the given file exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

     /**
      * Runs in the background after the cache service connects. It walks the playlist and brings
      * each cache entry in line with the files on disk and with what the audio service is playing,
      * and reports whether any entry changed so the rows can be redrawn.
      */
     final class CacheSyncTask extends AsyncTask {

        Radio68935 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean dirty = false;
            // Reads the playlist and both services from the activity once, at the start, so a list
            // swapped while the task runs is not seen.
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Mounted or mounted read-only both count as readable, because the check only
                // reads files.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState),
                        downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    Playlist playingPlaylist = currentService.getPlaylist();
                    boolean playlistIsCurrent = playlist.isSamePlaylist(playingPlaylist);
                    // When the service plays another list, an empty item stands in as the current
                    // item, so no row matches it.
                    AudioItem currentItem = (playlistIsCurrent ? currentService.getCurrentItem() : AudioItem.empty());
                    int n = playlist.size();
                    loop: for (int i = 0; i < n; ++i) {
                        // Stops the walk when onStop cancels the task.
                        if (isCancelled())
                            break loop;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(fileName);
                                // A pinned entry whose file is missing, or whose storage cannot be
                                // read, loses the pin.
                                if (ci.cached) {
                                    // Pinned without a usable cached file: drop the pin
                                    if (!(storageReadable && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.audioCacheService.setItemCached(fileName, false);
                                        dirty = true;
                                    }
                                }
                                else {
                                    // An unpinned DOWNLOADED item becomes pinned if its file is
                                    // there and storage is readable. Otherwise it is reset to
                                    // NONE so the row stops showing it as downloaded.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageReadable && activity.isCachedFileAvailable(ci.fileName))
                                            activity.audioCacheService.setItemCached(fileName, true);
                                        else
                                            activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState status = ci.state;
                                // A queued entry is sent to the download queue only while
                                // downloads are allowed, and only for downloadable items that are
                                // not live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    // Queued: start the download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsCurrent || !itemIsCurrent)) {
                                    // Marked as playing but it isn't the current item
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // Reflect the current playback state on the item being played
                            if (playlistIsCurrent && itemIsCurrent) {
                                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                                boolean gotStatus = false;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                        gotStatus = true;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                        gotStatus = true;
                                    }
                                }
                                else if (currentService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                    gotStatus = true;
                                }
                                if (gotStatus) {
                                    activity.audioCacheService.setItemStatus(fileName, status);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the pin and downloaded-file checks run; playback
                    // markers are left alone.
                    int n = playlist.size();
                    loop: for (int i = 0; i < n; ++i) {
                        if (isCancelled())
                            break loop;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(fileName);
                                if (ci.cached) {
                                    // Pinned without a usable cached file: drop the pin
                                    if (!(storageReadable && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.audioCacheService.setItemCached(fileName, false);
                                        dirty = true;
                                    }
                                }
                                else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageReadable && activity.isCachedFileAvailable(ci.fileName))
                                            activity.audioCacheService.setItemCached(fileName, true);
                                        else
                                            activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirtyBoolean = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && dirtyBoolean && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * If the refresh item already exists, its action view expands now. Otherwise the request is
     * stored and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean delay = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
     * expand, for example when no stored file younger than maxAge exists.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.action.LOAD", null, this, Radio68935_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68935_PlaylistManager.class);
        // Seeds the manager with an empty playlist that carries the path, modes and id, through
        // its static setLoadedPlaylist, before the EXPAND intent is sent. The manager fills it
        // from the four resource arrays and saves it afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68935/radio_playlist_378077_396765_68935";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68935_PlaylistManager.setLoadedPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68935_track_files);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68935_track_titles);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68935_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68935_track_types);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced: true when the service has no
                // playlist or holds the one being replaced, so the new list is handed over only in
                // those cases.
                boolean isPlaying = false;
                if (audioService != null)
                    isPlaying = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();
                // The manager passes the result through a static field, not through the broadcast.
                Playlist newPlaylist = Radio68935_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat is reset to OFF and shuffle follows the stored preference, whatever
                    // the loaded file held.
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // The service gets the new list, with its current track and state carried
                    // over, before the rows are rebuilt.
                    setLoadedPlaylistState(playlist);
                    populateList();
                    // Writes the loaded list back to the file through the manager.
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Show animation if we're paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkAnimator != null)
                            blinkAnimator.start();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so one is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null)
                    isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio68935_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    setLoadedPlaylistState(playlist);
                    populateList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only an expand error stops
                // the spinner, and load and save errors are ignored.
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_LOADING:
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track where possible
    private void setLoadedPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // The index is applied only if the new list accepts it as valid, so a -1 from
                    // failed lookups leaves the list's own index in place.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the new list marks its rows the same
                // way.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the stored PLAYLIST_MODE; without one, the playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String storedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
        // The stored name comes from setShuffleMode's mode.name(), so valueOf finds a constant
        // again.
        Playlist.ShuffleMode newShuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (newShuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return newShuffleMode;
    }

    /**
     * The playlist goes to the manager's static field before the SAVE intent starts, because the
     * manager reads it from there.
     */
    private void savePlaylistFile() {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68935.PlaylistManager.action.SAVE", null, this, Radio68935_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio68935_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The adapter is created once and later only receives the new playlist. The scroll position
     * saved in "listIndex" is restored, with 0 by default. A pending auto-play runs only if the
     * service is stopped, or paused on a different list, so it never cuts into playback of this
     * one; the request is cleared either way.
     */
    private void populateList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68935));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * This preference file holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
     * preferences used for the list state.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be the same
     * object. It stores the mode, which currentShuffleMode reads first, so the choice outlasts
     * playlist reloads. commit writes it synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);

    }

    /**
     * Sets repeat on the service and the list and stores REPEAT_MODE. The playlist load paths in
     * this class set RepeatMode.OFF without reading that value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row, or -1 when none is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // Also stores the list's playback state and current index alongside the
                        // scroll position.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Reuses one Toast created with empty text, and ignores empty messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the views; for the
     * progress dialog it starts the fetch, so any path that shows GET_TRACK_INFO starts a new
     * lookup.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO:
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text only when it is
                    // non-empty, and otherwise hides all three, so the dialog leaves no blank
                    // sections.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                }
                break;
            case GET_TRACK_INFO:
                final AudioItem finalItem = trackInfoItem;
                if (finalItem != null) {
                    // Live streams fetch their info page unless this URL failed last time. In that
                    // case the empty stream info is shown at once, without a network request.
                    if (finalItem.type.isLiveStream()) {
                        if (isNewHtml(finalItem.uri)) {
                            trackInfoItem = finalItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                                    @Override
                                    public void onLoaded(TrackMetadata2 metadata) {
                                    showStreamInfo(finalItem, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Only HTTP and bad-HTML failures are remembered, so the
                                        // next request for that URL skips the fetch.
                                        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                            lastBadHtml = url;
                                        }
                                    }
                                });
                            infoTask = streamTask;
                            streamTask.execute(new String[]{finalItem.uri});
                            return;
                        }
                        showStreamInfo(finalItem, TrackMetadata2.getEmptyStreamInfo());
                        return;
                    }
                    trackInfoItem = finalItem;
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            // Clears the task and the pending item, replaces the progress dialog
                            // with the info dialog, and fills missing metadata fields with empty
                            // strings.
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                            trackInfoTitle = finalItem.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = finalItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(SHOW_TRACK_INFO);
                            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    if (finalItem.isAsset()) {
                        MetadataLoadTask assetTask = new MetadataLoadTask(listener);
                        infoTask = assetTask;
                        try {
                            String path = finalItem.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and URI "a.mp3" open "music/a.mp3", and an empty folder
                            // leaves the URI as it is.
                            String rootPath = playlist != null ? playlist.folder : null;
                            if (rootPath != null && !"".equals(rootPath))
                                path = rootPath + "/" + path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog shows only the item's own
                            // title and description.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            // The asset can't be read; show what the item itself holds
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO);
                                        trackInfoTitle = finalItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = finalItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(SHOW_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything that is neither a live stream nor an asset is fetched from its URI.
                    RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{finalItem.uri});
                    return;
                }
                if (uiHandler != null) {
                    // With no item to describe, the progress dialog is removed in a posted call,
                    // since the dialog is still being prepared at this point.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            default:
                break;
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new, and so does the URL that failed last.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel clears the flag, so the dialog is not
                                // restored after recreation.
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

            case GET_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and drops the
                        // pending item, but only if a task exists.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                return progressDlg;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the UI thread. With song title
     * "S" and item title "R", the title becomes "R", two line breaks, then "S". The stream block
     * lists online status, current and unique listeners, peak, maximum and bitrate.
     */
    private void showStreamInfo(final AudioItem item, final TrackMetadata2 metaData) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO);
                    if (metaData == null || metaData == TrackMetadata2.getEmptyStreamInfo()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + nl + nl + metaData.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metaData.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metaData.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    // The label is worked out when the dialog shows, so a URL that failed during
                    // the fetch reports as invalid.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void setRingtoneFromItem(int index, int type) {
        // Ringtones need mounted external storage, and the message names the requested type.
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!available) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (item != null) {
                // Live streams are refused. A ringtone also needs a phone radio, while
                // notification and alarm sounds are set either way.
                if (item.type.isLiveStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                else if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other type.
     */
    private String ringtoneTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * pendingPermissionTrack holds the track index stored by setRingtoneWithPermission. Both
     * pending fields are cleared after every result, including request codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                // The result arrays are empty when the request is interrupted, so an empty grant
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The action and row are stored first, because the rationale dialog and the asynchronous
     * permission result both read them later. With the permission already granted, the ringtone is
     * set at once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with the stored code, which still holds
                                        // requestCode unless another request has replaced it in
                                        // the meantime.
                                        ActivityCompat.requestPermissions(Radio68935.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case SET_RINGTONE_REQUEST_CODE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST_CODE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST_CODE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime check for writing system settings, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the action and row, then offers to open the system write-settings screen for this
     * package. The answer comes back through onActivityResult with code 50, and declining or
     * cancelling clears the pending state.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(requestIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
        // Decides by checking canWrite again, not by resultCode. When access was granted and an
        // action is pending, it goes on to the storage permission step.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // User has allowed permission to write to settings
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
            }
            else {
                // User has not allowed permission to write to settings
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts as available unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as available.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            available = false;
        return available;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
