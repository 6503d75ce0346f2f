/*
 * Runs an audio playlist screen: it gets a playlist of tracks, shows it in a list, and sends
 * playback to a bound AudioService through intents and direct calls, while a second bound
 * AudioCacheService records which tracks have local copies. The lifecycle methods come in pairs:
 * onStart binds both services and registers three local broadcast receivers, and onStop saves
 * state, unbinds the services and unregisters the receivers. When the track resources need
 * expanding, a separate playlist manager service does the work and reports back through
 * PlaylistManagerReceiver, which swaps in the new playlist and brings the player in line with it.
 * Playback changes come back through AudioServiceReceiver, which updates the buttons, title, time
 * and pause blink, but only while the service is playing this screen's playlist. Track context
 * menus also start a ringtone-setting chain behind two permission steps, and a track info dialog
 * filled by background loaders.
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
 * Implements the control click listener and both adapter callbacks. Row taps arrive in
 * onTrackClick, and row context menus are built in onCreateTrackMenu. The item chosen from a
 * context menu returns through onContextItemSelected.
 */
public class Radio68998 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The screen's playlist. onServiceConnected can replace it with the service's own instance,
     * and the playlist manager receivers can replace it with a loaded one, so code should read the
     * field at the moment it needs it.
     */
    private Playlist playlist;
    /**
     * The last text put into the title view. It is saved and restored with the instance state, and
     * the receiver checks it to see whether the title already shows the no-track text.
     */
    private String statusText;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * When true and no pending track index is set, the first track (index 0) is played once both
     * the service and the playlist are ready. Each place that acts on it clears it, so it fires
     * only once.
     */
    private boolean autoPlayPending;
    /**
     * True while the track info dialog counts as shown. It is saved across restarts and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * -1 until AppInfo supplies the resource id; share texts then use it to name the app when a
     * track gives no text.
     */
    int appNameResId = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Lower-cases the prefix before appending the suffix: "Radio" becomes "radio", so the method
     * returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private TrackInfoTask cacheTask;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask2 trackLoader;
    /**
     * The uri of the last live stream whose info request ended with an HTTP or bad-HTML error;
     * isNewBadHtml compares against it. It is volatile so that a write from any thread is seen by
     * later reads, and it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    private CacheStatusTask cacheStatusTask;

    /**
     * serviceBinding means a bind request has been sent but not yet answered; serviceBound means
     * the connection is live. onStart binds only when both are false, and onStop unbinds when
     * either is true, so each bind is matched by one unbind.
     */
    private AudioService audioService;
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service object from the binder's serviceRef. The cast requires the binder
            // to be a ServiceBinder, and the result may be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // If the service is already paused on this playlist, the blinking time is started at
            // once, just as a Paused broadcast would start it.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkAnimator != null)
                    blinkAnimator.start();
            }

            // Reconciles the two playlists. If the service holds a non-empty list that is the same
            // playlist per isSamePlaylist, the screen adopts the service's instance so that the
            // list and the player share one object and one current index. If the service has no
            // list or an empty one, it is given this playlist. A non-empty but different service
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay has to wait for the connection. An index from the AutoPlayTrack extra
                // takes priority over autoPlayPending, and both are cleared so the play happens
                // once. Example: extra 2 plays track 2; with no extra but autoPlayPending set,
                // track 0 plays.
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

        // Only the flag is cleared here. audioService keeps its object, so playTrack sees
        // serviceBound false and binds again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Tells the cache service its current data file, passes this screen's cache file name
            // to requestLoad, and then starts CacheStatusTask to bring the cache states in line
            // with the files on disk and the player.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68998_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;

            cacheTask = null;
        }
    };

    /**
     * These flags decide which context menu entries appear. Ringtone, notification and alarm start
     * off and share starts on; onContextItemSelected checks the same flags again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private boolean timeVisible = false;
    /**
     * Each tick applies the current timeVisible and then flips it, so the time text alternates
     * between shown and hidden. It is started while playback is paused, and stopped, with the text
     * forced visible, when playback plays, prepares or stops, or when the screen stops.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity. Dialog work is posted through it so that
     * it runs on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int initialRotation = -1;

    /**
     * Updates the seek bar and time once, then posts itself again after 1000 ms for as long as the
     * service reports playing, so the chain ends by itself on pause or stop. A position of -1
     * means none is available and shows 0:00. Callers remove pending posts before posting, so only
     * one chain runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
            else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the controls and the list, and restores the track info and menu state that
     * onSaveInstanceState wrote. It then chooses how to get the playlist: reuse a load or
     * expansion already under way, ask the manager to load and expand it, or build it directly
     * from resource arrays. Binding to the services waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68998_activity_title);

        // Inflates the radio controls into the stub. NO_ID keeps the inflated layout's own id
        // instead of replacing it, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, and each one that exists sends its
        // clicks to onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet fetched, so it is read only once.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // wasShowingTrackInfo becomes true when the dialog was open, or a track info load was
        // under way, when the state was saved. In that case a playlist load below uses a max age
        // of 0.
        boolean wasShowingTrackInfo;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                wasShowingTrackInfo = true;  // Was getting track info when killed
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

            // These flags restore the refresh menu state, so a refresh that was in progress still
            // shows as in progress after a restart.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack gives a track index to play once the service is ready; the default -1
            // means no track.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, no new request is sent. On a fresh start the
        // refresh flags are computed here; after a restore they come from the bundle. If an
        // expansion is running, collapseRefreshAction marks the refresh item busy now, or as soon
        // as the menu exists.
        if (Radio68998_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68998_track_types, R.array.Radio68998_track_files);

            if (Radio68998_PlaylistManager.isExpanding(this)) {
                // Playlist refresh already in progress
                collapseRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68998_track_types, R.array.Radio68998_track_files);
            // An expandable playlist is loaded through the manager, and its broadcast later sets
            // the field. The max age is ONE_DAY_MILLISECONDS (86,400,000 ms) on a normal start and
            // 0 when the track info dialog is or was showing.
            if (playlistExpandable) {
                // Tells onCreateOptionsMenu() to show refresh button
                needRefreshAction = true;

                // Need to expand
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? ONE_DAY_MILLISECONDS : 0);
            }
            else {
                // No need to expand - set up playlist and list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built at once from four parallel resource arrays,
                // with shuffle taken from preferences, repeat off and the class name as id.
                // expandPlaylist repeats the same path, source, modes and id, so lists built
                // either way carry the same identity.
                builder.path = "Radio68998/radio_playlist_378077_396765_68998";
                Playlist.PlaylistBuilder tracks = builder.fromResources(this,
                        R.array.Radio68998_track_files, R.array.Radio68998_track_titles,
                        R.array.Radio68998_track_descriptions, R.array.Radio68998_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupList();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContentLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Stores the display rotation seen at creation; the rest is left at -1 when no display is
        // returned.
        if (display != null)
            initialRotation = display.getRotation();

        // -1 asks applyThemeColor to take its colors from the toolbar theme instead of from a
        // given value.
        applyThemeColor(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and the playback index each time the screen leaves the
     * foreground, and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /**
     * Writes under the same keys that onCreate reads. The scroll offset is read from the dialog's
     * scroll view only while the dialog shows and the view exists; otherwise no offset is written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept for a configuration change before the base class
     * builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds the audio and cache services, and registers the three
     * receivers. The null checks on the receiver fields stop a second onStart without an onStop
     * from registering twice. updatePlaybackUi then shows any state the service already has.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3, the same type later set
            // on the service directly; BIND_AUTO_CREATE creates the service if needed.
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes the value bindService returns, so it means the request was
            // accepted. audioCacheService is set only when the connection arrives.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart: it saves an expandable playlist unless the manager is still saving or
     * expanding, cancels CacheStatusTask, unbinds both services, and unregisters the receivers,
     * nulling them so that onStart registers fresh ones. The view fields are dropped so they are
     * looked up again, the blink is stopped with the time left visible, and pending progress posts
     * are removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio68998_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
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

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        if (blinkAnimator != null && timeCurrentView != null) {
            blinkAnimator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        // Collapses any refresh progress and clears startProgressWhenReady, so a restarted screen
        // shows progress only if a new expansion asks for it.
        expandRefreshAction();
    }

    /**
     * Cancels a running track info loader and drops the references before the base class tears
     * down. An AsyncTask cancelled this way calls onCancelled instead of onPostExecute.
     */
    @Override
    protected void onDestroy() {
        if (trackLoader != null) {
            trackLoader.cancel(true);
            trackLoader = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Acts only when the service plays this screen's playlist. The title comes from the service
     * only when trackTitleView is null, which is the case after playTrack or onStop dropped it, so
     * a new track's text is picked up. Removing pending progressUpdater posts before posting one
     * keeps a single one-second chain.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service holds this playlist.
     * In every other case play is shown and pause hidden, so exactly one of the two is visible
     * when both exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean show = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // False whenever the service is unbound or the playlist is unset; otherwise the two lists
        // are compared with isSamePlaylist. Button updates and all broadcast handling in
        // AudioServiceReceiver are gated on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String getListeningToText(AudioItem item) {
        // Example: title "Jazz", summary "Live", no status, producer "Studio" gives "Jazz (Live,
        // Studio)". A web link appends a space and the uri. An item without a title uses its uri.
        // A null item leaves the text empty, and an empty text is returned without listening_to.
        String playing = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            playing = item.title;
            String description = item.artist;
            String status = item.album;
            String producer = item.year;
            // artist, album and year fill the parenthesised part in that order, each only when
            // non-empty. Example: empty artist, album A and year B give Title (A, B); year B alone
            // gives Title (B).
            boolean hasDescription = description != null && description.length() > 0;
            boolean hasStatus = status != null && status.length() > 0;
            boolean hasProducer = producer != null && producer.length() > 0;
            if (hasDescription || hasStatus || hasProducer) {
                playing += " (";
                if (hasDescription) {
                    playing += description;
                    if (hasStatus)
                        playing += ", " + status;
                    if (hasProducer)
                        playing += ", " + producer;
                }
                else if (hasStatus) {
                    playing += status;
                    if (hasProducer)
                        playing += ", " + producer;
                }
                else if (hasProducer)
                    playing += producer;
                playing += ")";
            }
            if (item.isRemote()) {
                if (playing.length() > 0)
                    playing += " ";
                playing += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            playing = item.uri;
        }

        // The listening_to format string receives the assembled text. An empty result lets callers
        // choose their own fallback.
        return playing.length() > 0 ? getString(R.string.listening_to, playing) : "";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist and player type 3, then sends the play
                // action with the playlist's current index, or 0 when there is no playlist, and
                // logs a play event.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68998");
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return;
            }
            // Previous and next go to the service when it plays this playlist. Otherwise only the
            // local current index moves and the list is redrawn to show it, without starting
            // playback; with no playlist a toast is shown.
            if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with its toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // treating a missing playlist or mode as OFF. Example: ONE_TRACK becomes
                // ALL_TRACKS and shows the repeating all songs toast.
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
                }
                return;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its enum name under
     * REPEAT_MODE with commit, which writes synchronously. A null or empty toastText shows
     * nothing, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * A stored PLAYLIST_MODE name takes priority, and valueOf throws IllegalArgumentException if
     * that name is not a ShuffleMode constant. Without one, the playlist's mode is used, then the
     * service's, then SEQUENTIAL. Example: nothing stored, no playlist, and a bound service
     * reporting SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist separately, because after
     * onServiceConnected they may be one object or two. It then stores the mode under
     * PLAYLIST_MODE, so getShuffleMode returns it from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        AudioService service = audioService;
        Playlist serviceList = service != null ? service.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The request code is the PERMISSION_SET_* value that requestSetSound passed, so it selects
     * the sound type directly. A grant applies that type to the remembered track. The pending
     * request and track are cleared afterwards in every case, including codes handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_SET_NOTIFICATIONS:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_SET_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Remembers the request and the track, then asks the user to confirm before opening the system
     * screen for this package's write settings permission. The answer returns in onActivityResult
     * under PERMISSION_WRITE_SETTINGS. Declining or cancelling the dialog clears the pending
     * values, so a later result does nothing.
     */
    private void requestWriteSettings(final int requestType, final int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back or outside taps go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, clickListener).setNegativeButton(R.string.cancel_button, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write settings screen, if writing is now allowed and a request is
        // still pending, this continues with requestSetSound, which checks the storage permission
        // next. Otherwise the pending values are cleared.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    requestSetSound(pendingPermissionRequest, pendingPermissionTrack);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // There is no runtime write settings check below API 23 (M), so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts the device as a phone when no TelephonyManager is returned or its phone type is
        // anything other than NONE. The ringtone menu entry and setAsSound both require this.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog or the system prompt is shown; both use the sound request type as request
     * code, and the pending values stay set for onRequestPermissionsResult. With it, the sound is
     * set at once and the pending values are cleared.
     */
    private void requestSetSound(int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68998.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        switch (requestType) {
            case PERMISSION_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_SET_NOTIFICATIONS:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_SET_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private Toast getToast() {
        // Creates one Toast lazily and reuses it, so a new message replaces the text of the
        // existing toast instead of queuing another.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        return toast;
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            Toast t = getToast();
            if (t != null) {
                t.setText(toastText);
                t.show();
            }
        }
    }

    // onClick for play list item
    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored. Any other index is played through playTrack and logged as
        // a play event.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68998");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each item id is the track index and each group id is the action code that
        // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid index or no playlist gives an empty menu, and the ringtone entry also
        // needs hasTelephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 means no request is pending. requestWriteSettings and requestSetSound set these, and they
     * are cleared whenever a request completes or is declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the track index from the item id and the action from the group id set when the
        // menu was built. Every case that ends in break reaches the final return true, so those
        // selections still count as handled; only an id of -1 and the default case go to the base
        // class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info is not loaded here. The item is stored and the progress dialog is shown, and
        // onPrepareDialog for that dialog starts the right loader.
        if (groupId == 6) {  // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(TRACK_INFO_ID_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm each first make sure writing settings is
                // allowed, sending the user to the system screen if not, and then go through
                // requestSetSound.
                if (ringtoneAllowed) {
                    if (!canWriteSettings())
                        requestWriteSettings(PERMISSION_SET_RINGTONE, index);
                    else
                        requestSetSound(PERMISSION_SET_RINGTONE, index);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (!canWriteSettings())
                        requestWriteSettings(PERMISSION_SET_NOTIFICATIONS, index);
                    else
                        requestSetSound(PERMISSION_SET_NOTIFICATIONS, index);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (!canWriteSettings())
                        requestWriteSettings(PERMISSION_SET_ALARM, index);
                    else
                        requestSetSound(PERMISSION_SET_ALARM, index);
                    return true;
                }
                break;

            case 4:  // Share
            {
                // Shares the track's listening text, or a listening to line naming the app when
                // the item gives no text. A missing item or playlist only shows a toast, and the
                // case then breaks.
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            }

            case 11:  // Play downloaded
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams are never cached
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Play downloaded builds a PendingIntent for the service's PLAY action
                        // carrying the track index, player type 3, playlist id, manager prefix,
                        // title, and a nested PendingIntent that loads the saved playlist. Each
                        // PendingIntent gets a fresh IdGenerator request code, because
                        // PendingIntents that differ only in their extras would otherwise match
                        // and share one set of extras.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68998_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio68998_PlaylistManager.createLoadIntent(this, "Radio68998_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Uses the bound cache service when connected. Otherwise it starts the
                            // cache service with a DOWNLOAD intent carrying the same uri, autoplay
                            // true and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {  // Start the cache service
                                Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68998");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            case 12:  // Cache
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams are never cached
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a background download without autoplay, through the bound cache
                        // service or through a DOWNLOAD intent with autoplay false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {  // Start the cache service
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 13:  // Uncache
            {
                // Cancelling a download needs the bound cache service; without it the case breaks.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 19:  // Delete
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service or, when it is not
                        // connected, by starting it with a DELETE intent for the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {  // Start the cache service
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 17:  // Stop
            {
                // Stop and pause act only on the row that is the current track of the playlist the
                // service is playing; for any other row the case breaks.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }

            case 16:  // Pause
            {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15:  // Play single track or Play all
            {
                // Play single and play all both go through playTrack from the chosen index and log
                // a play event.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68998");
                return true;
            }

            case 18:  // Start over
            {
                // Start over resets the track's saved progress to 0 in the cache service. When the
                // row is the service's current track, the player is also released. The list is
                // redrawn when an adapter exists; with no cache service and a row that is not
                // current, nothing changes.
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean restartCurrentItem = isCurrentItem;
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        restartCurrentItem = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        restartCurrentItem = true;
                    }
                    if (restartCurrentItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, together with
            // the playlist's playback state name and current index in this activity's private
            // preferences. setupList scrolls back to the stored row.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // A preferences file opened by name, so any code in the app that opens the same name sees
        // the shuffle and repeat values stored here.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the playlist in, then scrolls
     * to the row saved by savePosition. With the service present it also handles autoplay: it
     * plays when the service is stopped, or when it is paused on another playlist, and leaves a
     * playing service alone. Pending autoplay is cleared only on this path, so without a service
     * it waits for onServiceConnected.
     */
    private void setupList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68998));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    // Not playing
                    playTrack(pendingAutoPlayTrack);
                }
                else if (audioService.isPaused()) {
                    // Stopped or paused
                    if (!samePlaylist) {
                        // Current playlist playing is not same as this one
                        playTrack(pendingAutoPlayTrack);
                    }
                }
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    // Not playing
                    playTrack(0);
                }
                else if (audioService.isPaused()) {
                    // Stopped or paused
                    if (!samePlaylist) {
                        // Current playlist playing is not same as this one
                        playTrack(0);
                    }
                }
            }
            autoPlayPending = false;
        }
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText before showing it, so it is saved with the instance state
        // even when the view is not found.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Moves the playlist's current index first, so the list highlights the track even if playback
     * cannot start. Playback starts only when the adapter has an item at that index and the
     * service object exists: the service gets this playlist, player type 3 and autoplay off, then
     * the play action with the index. trackTitleView is dropped so that updatePlaybackUi reloads
     * the title, and a lost connection is rebound with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // Start playing at index
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // Keeps the service's playlist in step with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the screen's, the new list is used only
                // if it is the same playlist. The service's current index is kept if that index
                // still holds the service's current item; otherwise the item is looked up in the
                // new list, first as an item and then by uri. Example: index 4 no longer holds uri
                // U, U is found at index 6, so the new list's index becomes 6.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The playback state is copied whenever the service has a playlist. Unless the
                // early return above was taken, the service always ends up with the new list and
                // player type 3.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String key) {
        // False when the cache service is not connected or the key is null or empty; otherwise
        // checks that the file exists at the cache service's path for that key. CacheStatusTask
        // calls this from its background thread.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getCachedPath(key)).exists();
    }

    /**
     * Called from onCreateOptionsMenu. The share item is either pinned to the toolbar with its
     * icon or removed. The refresh item is kept only when needRefreshAction is set; its MenuItem
     * is stored so expansion progress can be shown, and a request made before the menu existed
     * (startProgressWhenReady) is applied now.
     */
    private void setupMenu(Menu menu) {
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
            if (startProgressWhenReady)
                collapseRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
    }

    /**
     * playlistExpandable means the tracks come from the manager's expansion rather than a direct
     * build. needRefreshAction keeps the refresh item in the menu, and startProgressWhenReady
     * records a progress request made before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The int product fits below Integer.MAX_VALUE before it
     * is widened to long.
     */
    private static final long ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
    private int pendingAutoPlayTrack = -1;

    /**
     * Each is non-null exactly while registered: set in onStart and cleared in onStop after
     * unregistering.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts. Every one is ignored while the service is
     * unbound or playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                // The STATE extra holds an AudioService.PlaybackState name. Stopped resets the
                // seek bar and time, shows play, stops the blink and blanks the title unless it
                // already reads no track. Paused shows play and starts the blink. Playing and
                // Preparing show pause and stop the blink. After any state the list is redrawn.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                    {
                        // seekBar is looked up again here because onStop sets it to null.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinkAnimator != null)
                            blinkAnimator.start();
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent; the seek bar is moved
                    // only when it has been found.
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
                // Empty text becomes the no track string. Non-empty text is blanked while the
                // service is stopped, unless the title already reads no track, so text that
                // arrives while stopped does not bring back a title.
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a null message leaves the title
                // as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies for load, expansion, save and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is computed before the field is replaced. It is true when the service
                // is bound and either has no playlist or holds the old one, which means the
                // service should follow the screen to the new list.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list starts with repeat OFF and keeps the shuffle mode from
                // getShuffleMode, then is synced to the service and shown.
                Playlist.RepeatMode prevRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffle = getShuffleMode();
                Playlist pl;
                pl = Radio68998_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;  // Preserve shuffle mode from prior selection
                    syncServicePlaylist(playlist);

                    setupList();

                    // Saves the loaded list again through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylistFile();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // As in onServiceConnected, the blink starts if the service is paused on the
                    // newly adopted playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkAnimator != null)
                            blinkAnimator.start();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the load does not succeed, the screen falls back to expanding the
                // resources, which also shows refresh progress.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Adopts the list the same way as a load, but does not save it here because
                // expandPlaylist asked the manager to save after expanding. Refresh progress ends
                // whether or not a playlist was returned.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode prevRepeat;
                prevRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffle = getShuffleMode();
                Playlist pl;
                pl = Radio68998_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = prevRepeat;
                    playlist.shuffleMode = prevShuffle;  // Preserve shuffle mode from prior selection
                    syncServicePlaylist(playlist);
                    setupList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                expandRefreshAction();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name. Only an expansion error ends the
                // refresh progress; save and load errors change nothing.
                String s = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            expandRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * For an expandable playlist returning from the stopped state, this resets AdHelper and then
     * follows the manager's stored status: EXPANDED expands again, SAVED loads the saved file with
     * a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            switch (Radio68998_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylist(ONE_DAY_MILLISECONDS);  // Load saved playlist
                    break;
                default:
                    break;
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the JSON playlist file, passing maxAge in milliseconds; the
        // reply arrives at PlaylistManagerReceiver.
        Intent lmIntent = new Intent("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.action.LOAD", null, this, Radio68998_PlaylistManager.class);
        lmIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68998_playlist.json");
        lmIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(lmIntent);
    }

    private void savePlaylistFile() {
        // Hands the playlist to the manager through setCurrentPlaylist before starting the SAVE
        // action. The intent carries only the file name, so this order decides which list is
        // saved.
        Intent smIntent = new Intent("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.action.SAVE", null, this, Radio68998_PlaylistManager.class);
        smIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68998_playlist.json");
        Radio68998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(smIntent);
    }

    /**
     * Gives the manager a track-less playlist with this screen's path, source, modes and id,
     * passes the resource array ids and file name, and asks for a save after expanding. The
     * refresh item then shows progress until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent emIntent = new Intent("com.mivorio.dev396765.app378077.Radio68998.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68998_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68998/radio_playlist_378077_396765_68998";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68998_PlaylistManager.setCurrentPlaylist(builder.build());

        emIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68998_track_files);
        emIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68998_track_titles);
        emIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68998_track_descriptions);
        emIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68998_track_types);
        emIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68998_playlist.json");
        emIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(emIntent);
        collapseRefreshAction();
    }

    /**
     * Calls collapseActionView on the refresh item when the menu exists, and always clears
     * startProgressWhenReady.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Calls expandActionView on the refresh item when the menu exists. Otherwise it sets
     * startProgressWhenReady so that setupMenu does this once the menu is built.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;  // Menu not ready. Start progress when possible
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a valid index, an item
     * that is not a live stream, and, for ringtones, hasTelephony; each failure shows a toast. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int listIndex, int mode) {
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {

            Playlist pl = playlist;

            if (pl != null) {
                AudioItem item = null;
                if (pl != null && pl.isValidIndex(listIndex))
                    item = pl.getItem(listIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Launch service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", mode);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each value serves as both a context menu group id and a permission request code, so
     * onRequestPermissionsResult can map a result straight to a sound type. 50 is kept apart for
     * the write settings activity result.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATIONS = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int strid = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                strid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(strid);
    }

    /**
     * Finishes a stream info load: it clears the loader and item, then on the handler's thread
     * removes the progress dialog, builds the texts and shows the info dialog. The empty stream
     * info object is compared by reference, and for it, or for null, only the item title is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackLoader = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(TRACK_INFO_ID_PROGRESS);

                    String title = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    String lineSeparator = System.getProperty("line.separator");

                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
                        if (metadata != null) {
                            // With a summary the title becomes the item title, two line
                            // separators, then the summary. A status of 0 shows as offline.
                            title = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                    + getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                    }
                    else {
                        title = item.title;
                    }
                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ID);
                    // The analytics label depends on whether this uri differs from the last one
                    // recorded as failing.
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null uri that differs from lastBadHtml. Example: after a bad-HTML error
        // on uri X, X gives false, and the info dialog opens with empty stream info without a new
        // request.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 3 is the loading
     * dialog and 2 the filled info dialog.
     */
    private final static int TRACK_INFO_ID_PROGRESS = 3;
    private final static int TRACK_INFO_ID = 2;

    /**
     * Runs each time showDialog shows one of these dialogs. For the info dialog it copies the
     * trackInfo fields into the inflated view and hides each section whose text is empty. For the
     * progress dialog it starts the loader suited to the stored item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_ID: {
                // Leaves the view untouched when showingTrackInfo is false.
                if (!showingTrackInfo)
                    return;

                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track has no title string instead.
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Artist heading, line, view
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Album heading, line, view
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
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    // Year heading, line, view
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
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    // Shoutcast metadata heading, line, view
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
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    // Description heading, line, view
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
                            // The scroll offset is applied in a post so it runs after the view is
                            // laid out. trackInfoScrollY is 0 for a freshly loaded track and the
                            // saved value after a restore; it is applied only when a description
                            // is shown.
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
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case TRACK_INFO_ID_PROGRESS: {
                AudioItem ii = trackInfoItem;

                if (ii != null) {
                    // Live streams load stream info through StreamInfoTask unless this uri last
                    // failed, in which case the dialog opens at once with empty stream info. On
                    // error the uri is recorded only for the HTTP and bad HTML codes.
                    if (ii.type.isLiveStream()) {
                        final AudioItem item = ii;

                        // Need to reload stream info
                        if (isNewBadHtml(ii.uri)) {
                            trackInfoItem = ii;
                            StreamInfoTask getStreamInfoTask = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 md) {
                                    showTrackInfo(item, md);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            trackLoader = getStreamInfoTask;
                            getStreamInfoTask.execute(new String[]{ii.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        }
                    }
                    else {
                        final AudioItem item = ii;
                        trackInfoItem = ii;
                        // For files, a single callback fills artist, album and year from the
                        // metadata, using empty strings when md is null, then closes the progress
                        // dialog and shows the info dialog.
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata md) {
                                trackLoader = null;
                                trackInfoItem = null;
                                removeDialog(TRACK_INFO_ID_PROGRESS);
                                trackInfoTitle = item.title;
                                trackInfoArtist = md != null ? md.artist : "";
                                trackInfoAlbum = md != null ? md.album : "";
                                trackInfoYear = md != null ? md.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_ID);
                                Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "MediaMetadata");
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when one is set:
                        // folder music and uri a.mp3 give music/a.mp3. If opening fails, the
                        // dialog still opens with only the title and description.
                        if (ii.isAsset()) {
                            MetadataLoadTask getId3InfoTask = new MetadataLoadTask(callback);
                            trackLoader = getId3InfoTask;

                            try {
                                String format = ii.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;

                                if (playlistFolder != null && !"".equals(playlistFolder))
                                    format = playlistFolder + "/" + format;

                                getId3InfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(format)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                trackLoader = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset files load their metadata from the uri through
                            // RemoteInfoTask, which reports to the same callback.
                            RemoteInfoTask getRemoteInfoTask = new RemoteInfoTask(callback);
                            trackLoader = getRemoteInfoTask;
                            getRemoteInfoTask.execute(new String[]{ii.uri});
                        }
                    }
                }
                else {
                    // Without a stored item, the progress dialog is only removed and an error
                    // event is logged.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_ID_PROGRESS);
                            }
                        });
                    }
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Creates each managed dialog once per id. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and OK or cancel clear showingTrackInfo so it is no
     * longer saved as showing. Cancelling the progress dialog stops a running loader and removes
     * the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();

                break;
            }

            case TRACK_INFO_ID_PROGRESS: {
                ProgressDialog trackInfoProgress = new ProgressDialog(Radio68998.this);
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackLoader != null) {
                            trackLoader.cancel(true);
                            trackLoader = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_ID_PROGRESS);
                        }
                    }
                });

                dialog = trackInfoProgress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * -1 takes the primary color from the toolbar theme style, keeping the previous value when the
     * attribute resolves to 0; any other value is used as given. The accent is derived from the
     * same style and falls back to the main color. The play, pause and stop icons are tinted with
     * SRC_IN, and the title and time text are recolored.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            // Reset to theme color
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else
            this.themeColor = themeColor;

        this.themeAccentColor = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.themeColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // A toolbar color of -1 leaves the controls background unchanged. The status bar color is
        // passed on, so -1 there restores the theme color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(statusBarColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the radio options menu and applies the share and refresh rules before the base
        // class adds its part.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        setupMenu(menu);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean result = false;
        // Items that leave result false go on to the base class: both shuffle items (which still
        // change the mode), repeat items without a playlist, and unknown ids.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll position before expanding, so setupList can return to the same
                // row when the new list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68998");
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", null);
                result = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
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

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // With a track in the service, shares its now playing text unless it is the no track
            // text, followed by the uri for a remote item. Otherwise it shares the text for the
            // playlist's current item. If nothing results, it shares a listening to line with the
            // app name.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
                result = true;
                break;
            }
        }

        if (!result)
            if (super.onOptionsItemSelected(item))
                return true;

        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68998_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * Loads the banner into the content ad layout again, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContentLayout);
    }

    private static boolean defaultEnabled = true;

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheStatusTask extends AsyncTask {

        /**
         * Runs on a background thread over snapshots of the playlist and service fields, stops
         * early when cancelled, and returns whether any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = playlist;
            AudioService currentService = audioService;
            boolean changed = false;
            if (current != null && audioCacheService != null) {
                // Read-only mounted storage also counts, because only file existence is checked.
                String storageState = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean samePlaylist = current.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item.
                    AudioItem playingItem = samePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = current.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = current.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when its file is gone or storage is
                                // unavailable. An entry marked DOWNLOADED but not cached becomes
                                // cached when its file exists, and returns to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read from the cacheItem fetched above. A QUEUED entry
                                // is queued again when downloads are allowed and the track is
                                // downloadable and not live. A PLAYING or STREAMING entry that is
                                // not the service's current item becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused; in any other state
                            // it is skipped.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheState playingStatus;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        playingStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playingStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, playingStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run. A cached entry whose
                    // file still exists, and any uncached entry not marked DOWNLOADED, is skipped;
                    // every other known entry is corrected and counts as a change.
                    int count = current.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = current.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the UI thread, the list is redrawn only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
