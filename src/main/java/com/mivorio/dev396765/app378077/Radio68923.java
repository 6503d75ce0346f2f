/*
 * Runs a radio screen that lists a playlist of audio items, drives playback through a bound
 * AudioService and keeps cache records in step through a bound AudioCacheService. onCreate either
 * builds the playlist from resource arrays or asks Radio68923_PlaylistManager to load or expand
 * it, and the manager's broadcasts later replace the playlist field. onStart binds both services
 * and registers three local receivers, and onStop undoes each of these, so the two calls must stay
 * paired. The playback connection reconciles the activity's playlist with the one the service
 * holds, then runs any pending auto-play. Context-menu actions set sounds, share, fetch track info
 * or manage downloads.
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
 * Serves as the click listener for the play, pause and stop buttons and as both track listeners of
 * AudioListAdapter; refreshList passes this activity into the adapter for those roles, so row
 * clicks and long-press menus come back to onTrackClick, onCreateTrackMenu and
 * onContextItemSelected.
 */
public class Radio68923
extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable queries
     * it with the key "material" to decide up-navigation.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Background color last reported by onToolbarSwatchReady; it is painted onto the
     * music_controls container so the control bar matches the toolbar.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTitleText, kept even when the title view is missing. It
     * is saved under "StatusText", restored in onCreate, and the receivers compare it with
     * R.string.no_track before blanking the title.
     */
    private String statusText;
    /**
     * Playback service reference taken from the binder in onServiceConnected. It stays null until
     * the first bind completes and is cleared in onDestroy, which is why nearly every use below
     * checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService call in onStart or from onServiceConnected; onStop
     * unbinds the cache connection only while it is true and then resets it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with files on disk; a new one starts on every
     * cache connection, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved with the instance state and applied by
     * a posted scrollTo once dialog 2 is laid out; freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed dialog 2. Each is filled by a metadata callback or by
     * showTrackInfo, saved in onSaveInstanceState under a matching key, and a null or empty value
     * hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled as
     * "GettingTrackInfo", and a restored non-null value makes onCreate treat a fetch as pending.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, one of StreamInfoTask, MetadataLoadTask or RemoteInfoTask;
     * cancelling dialog 3 or destroying the activity cancels it with interruption.
     */
    TrackInfoTask2 infoTask;
    /**
     * URI of the last stream whose info request reported an error. isNewHtml compares against it,
     * so a later info request for the same URI shows empty stream info instead of fetching again.
     * volatile makes a write from the stream callback visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expansion; the playlist
     * then comes from Radio68923_PlaylistManager, is saved in onStop and reloaded in onRestart,
     * instead of being built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected may start track 0 once both the playlist and
     * the service are there, and they clear the flag afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains the instance for a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is built or when the refresh entry was
     * removed; the refresh animation is its expanded action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before refreshItem exists. onCreateOptionsMenu replays
     * it, and it survives recreation through the "StartProgressWhenActionReady" key.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it together with
     * playlistExpandable, so the entry appears when the playlist comes from the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel listeners clear it, and a
     * restored true value can make onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It is replaced by the manager's loaded or expanded playlist
     * and, in onServiceConnected, by the service's own instance when both describe the same
     * playlist, so the two sides then share one object.
     */
    private Playlist playlist;
    private TrackInfoTask trackLoader;
    /**
     * These controls are looked up lazily by id on first use; onStop clears trackTitleView and
     * seekBar, so the next use looks them up again against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share actions use the name as fallback text.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex, this carries a sound request across the permission round
     * trip. It holds the request kind: 1 ringtone, 2 notification, 3 alarm. -1 means nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The track index from the context menu. -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message from showToast replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int tintColor = 0xdfffffff;
    private int textColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu items;
     * onContextItemSelected checks the same flag again before acting on a selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blink runnable applies to the time label; it flips on each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there, which lets them remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed by
     * refreshList or onServiceConnected, whichever first has both playlist and service;
     * refreshList plays it only when that does not interrupt playback, and both reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. On connect it reconciles the two playlists before starting any
     * pending auto-play, because playTrack hands this activity's playlist to the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio68923.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Radio68923.this.serviceBound = true;
            // The UI is refreshed before the playlist merge; refreshPlaybackUi does nothing unless
            // the service already holds this playlist.
            Radio68923.this.refreshPlaybackUi();
            // A service that is paused on this playlist restarts the blinking time label that
            // marks the paused state.
            if (Radio68923.this.audioService != null && Radio68923.this.isPlayingThisPlaylist() && Radio68923.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio68923.this.startBlinking();
            }
            // Merge step. If the service already holds a non-empty playlist that isSamePlaylist
            // matches, the activity adopts the service's instance and pushes it into the adapter;
            // if the service's playlist is null or empty, the activity's playlist is handed to the
            // service. A different non-empty playlist is left in the service untouched.
            if (Radio68923.this.playlist != null && Radio68923.this.audioService != null) {
                Playlist playlist = Radio68923.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio68923.this.playlist.isSamePlaylist(playlist)) {
                        Radio68923.this.playlist = playlist;
                        Radio68923.this.audioService.playerType = 3;
                        // Auto-play inside the service is switched off in both branches where this
                        // screen takes over the service's playlist.
                        Radio68923.this.audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter)Radio68923.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio68923.this.audioService.setPlaylist(Radio68923.this.playlist);
                    Radio68923.this.audioService.playerType = 3;
                    Radio68923.this.audioService.setAutoPlay(false);
                }
                // An index from the launch intent wins over autoPlayPending, and both are cleared
                // so the track starts once. Example: AutoPlayTrack 3 plays playlist index 3 and
                // leaves autoPlayTrack at -1.
                if (Radio68923.this.autoPlayTrack >= 0) {
                    Radio68923.this.playTrack(Radio68923.this.autoPlayTrack);
                    Radio68923.this.autoPlayTrack = -1;
                    Radio68923.this.autoPlayPending = false;
                    return;
                }
                if (Radio68923.this.autoPlayPending) {
                    Radio68923.this.playTrack(0);
                    Radio68923.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its old reference, and onStart binds again
            // only when serviceStarting is also false.
            Radio68923.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. Each connect points the service at its cache files and
     * starts a fresh CacheSyncTask; the task's activity field must be set before execute because
     * doInBackground reads everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio68923.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Radio68923.this.cacheServiceBound = true;
            Radio68923.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio68923.this.audioCacheService.requestLoad("Radio68923_cache.dat");
            Radio68923.this.cacheSyncTask = new CacheSyncTask();
            Radio68923.this.cacheSyncTask.activity = Radio68923.this;
            Radio68923.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio68923.this.cacheServiceBound = false;
            Radio68923.this.trackLoader = null;
        }
    };
    /**
     * Each tick flips the time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * label's space, so the bar does not shift while blinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            // BlinkTimer invokes this runnable; startBlinking and stopBlinking drive it, and
            // nothing happens until the time label has been looked up.
            if (Radio68923.this.currentTimeView != null) {
                int visibility = Radio68923.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                Radio68923.this.currentTimeView.setVisibility(visibility);
                Radio68923.this.timeBlinkVisible = !Radio68923.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Progress loop. Each run reads the service position, writes it to the seek bar if present and
     * to the time label, and posts itself again after 1000 ms while the service is playing, so the
     * loop ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio68923.this.audioService != null) {
                int position;
                if (Radio68923.this.seekBar != null) {
                    position = Radio68923.this.audioService.getPosition();
                    // A position of -1 shows "0:00"; any other position is formatted by
                    // TimeFormatter.
                    if (position != -1) {
                        Radio68923.this.seekBar.setProgress(position);
                        Radio68923.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio68923.this.seekBar.setProgress(position);
                        Radio68923.this.setTimeText("0:00");
                    }
                    if (Radio68923.this.audioService.isPlaying()) {
                        Radio68923.this.seekBar.postDelayed(Radio68923.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the next run is posted on
                // that label instead.
                position = Radio68923.this.audioService.getPosition();
                if (position != -1) {
                    Radio68923.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio68923.this.setTimeText("0:00");
                }
                if (Radio68923.this.audioService.isPlaying()) {
                    Radio68923.this.currentTimeView.postDelayed(Radio68923.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Redraws the title, time and play or pause buttons from the service, and does nothing unless
     * the service is playing this activity's playlist.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is rewritten only when the title view is not cached yet; playTrack and
                // onStop clear that cache, and receiver broadcasts keep the title current
                // otherwise.
                if (this.trackTitleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                // -1 from getPosition means no position, shown as "0:00". Any other value is
                // formatted, for example by TimeFormatter.format.
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps at most one updater queued on the label,
                    // however often this method runs.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // A service with no track just shows "0:00"; the buttons are still updated below.
                this.setTimeText("0:00");
            }
            this.updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist. Example: playing
     * true while the service plays another screen's playlist leaves the play button showing here.
     */
    private void updateControls(boolean playing) {
        int visibility;
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Exactly one of play and pause is on screen.
            visibility = showPause ? View.GONE : View.VISIBLE;
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            visibility = showPause ? View.VISIBLE : View.GONE;
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives for saving and comparisons
     * even when the layout has no title view.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * True when the service's playlist is the same playlist as this activity's by isSamePlaylist;
     * false with no service or no playlist. Most broadcast handling and UI refreshes are gated on
     * this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The label is forced back to VISIBLE because the timer may stop during an INVISIBLE phase;
     * nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and shows "0:00".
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

    /*
     * Hands the new playlist to the service, keeping the track the service is on.
     */
    private void syncPlaylistPosition(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the current field, the new playlist simply
                // takes over; otherwise the service's playlist must be the same playlist as the
                // new one, or the service is left alone.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it points at the item the
                    // service is playing. Otherwise the item is searched in the new playlist,
                    // first by item and then by URI. Example: the service plays item X, its index
                    // says 4, and X sits at 6 in the new playlist; the new playlist's current
                    // index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // With no playlist in the service at all, the new playlist is handed over directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service returns for it.
     */
    private boolean isInCache(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Order matters here: the broadcast manager must exist before onStart registers receivers, the
     * controls stub must be inflated before the buttons are looked up, and the list needs its
     * layout manager before refreshList scrolls it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio68923_activity_title);
        // The control bar is a ViewStub filled with radio_controls; if inflation yields nothing,
        // the stub is hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps the id it has in its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        // R.id.recycler is used without a null check, so audio_main must contain it.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks an unresolved app name.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores everything onSaveInstanceState wrote, under the same keys.
        if (bundle != null) {
            // trackInfoPending becomes true when the track-info dialog was showing or an info fetch
            // was pending. Either case changes the load age below.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is written back to the view right away, before any service is bound.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent carries no "AutoPlayTrack" extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not busy loading, the screen decides here how to get its playlist;
        // if a load is already running, its PLAYLIST_LOADED broadcast supplies the playlist
        // instead.
        if (!Radio68923_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68923_track_types, R.array.Radio68923_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Asks the manager to load the saved playlist with a maximum age of 86400000 ms,
                // that is 24 hours, or with 0 when track info was showing or being fetched before
                // recreation.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // shuffle from getShuffleMode, repeat off and the class name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68923/radio_playlist_378077_396765_68923";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68923_track_files, R.array.Radio68923_track_titles, R.array.Radio68923_track_descriptions, R.array.Radio68923_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {
            // Without a bundle the two flags were not restored, so they are recomputed; with a
            // bundle the saved values stand.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68923_track_types, R.array.Radio68923_track_files);
            }
            // An expansion already running restarts the refresh animation, which waits for the
            // menu if needed.
            if (Radio68923_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take its color from the theme.
        this.applyThemeColors(-1);
    }

    /**
     * Tints play, pause and stop and colors the title and time text. A color of -1 resolves the
     * primary color of the toolbar_theme attribute; when that attribute resolves to 0, tintColor
     * keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            this.tintColor = color;
        }
        // textColor starts as the tint and is replaced by the theme's accent color when the theme
        // resolves.
        this.textColor = this.tintColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), this.tintColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.tintColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved list position and runs any pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68923));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        // The position comes from "listIndex", written by savePosition; it is 0 when never saved.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on a different playlist,
            // so it does not interrupt playback. Example: autoPlayTrack 2 with the service paused
            // on this same playlist plays nothing, yet autoPlayTrack is still reset to -1.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without autoPlayPending there is nothing to start.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Player settings file holding the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in order: the stored PLAYLIST_MODE, then the current playlist's
     * mode, then the service's, then SEQUENTIAL. The stored string must be a ShuffleMode constant
     * name, as setPlaylistMode writes it, because Enum.valueOf throws on any other name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        String storedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
     * Asks Radio68923_PlaylistManager to save the playlist to "Radio68923_playlist.json"; the
     * playlist itself is handed over through the static setCurrentPlaylist before the service is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.action.SAVE", null, this, Radio68923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68923_playlist.json");
        Radio68923_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, with -1 from an empty or unlaid list turned into 0, plus
     * the playlist's playback state name and current index. commit writes synchronously, so the
     * values are on disk when this returns.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared in both cases, so a stopped animation is not replayed by a later
     * menu build.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Pairs with onStop: binds AudioService and AudioCacheService, registers the three local
     * receivers, then refreshes the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while the first is still in flight; it is set here
        // and cleared in onStop.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            // The bind also creates the service if it is not running.
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // The flag takes bindService's result, so a failed bind leaves it false and onStop
            // will not unbind.
            this.cacheServiceBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start registers it once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache pass, unbinds both services,
     * unregisters the three receivers, and stops blinking, the progress loop and the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving.
        if (this.playlistExpandable && !Radio68923_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // cancel(true) also interrupts the background thread; the loop in doInBackground
            // checks isCancelled before each item.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also releases a bind still pending. serviceStarting is reset so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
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
        this.stopBlinking();
        // Dropping the cached views forces fresh lookups after the screen returns.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.currentTimeView != null) {
            // Removes the pending progress runnable, ending the one-second loop.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        this.stopRefreshAnimation();
    }

    /**
     * Catches up with work the manager finished while the screen was stopped: an EXPANDED status
     * runs expandPlaylist again, and a SAVED status reloads with the 24-hour maximum age. Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio68923_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * framework tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestSettingsPermission. If the permission is now held and both pending values are set,
     * the sound request continues through setSoundWithPermission; if the permission is not held,
     * the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A background of -1 leaves the control bar color alone; the foreground color goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the check is skipped and
     * true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the sound request, then asks the user to open the write-settings screen. OK starts
     * that screen for this package with request code 50; Cancel, any other button or dismissing
     * the dialog clears the pending pair.
     */
    private void requestSettingsPermission(int requestKind, int trackIndex) {
        this.pendingPermissionRequest = requestKind;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio68923.this.pendingPermissionRequest = -1;
                        Radio68923.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        Radio68923.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio68923.this.pendingPermissionRequest = -1;
                        Radio68923.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio68923.this.pendingPermissionRequest = -1;
                Radio68923.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device with
     * no phone radio, returns false and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for an item. A title gets "(artist, album, year)" with only the
     * non-empty parts: title "Song", album "Al", year "1999" and no artist give "Song (Al, 1999)".
     * A remote item appends a space and its URI. With no title the URI alone is used. The result
     * is wrapped in R.string.listening_to, or is "" when there is nothing to show.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (!hasAlbum) {
                        // No artist and no album: the year stands alone inside the brackets, as in
                        // "Song (1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Example: a remote item titled "Song" with URI u yields "Song u" before wrapping.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An item with neither title nor URI yields "", never null, so callers can fall back.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, stores its name under
     * REPEAT_MODE, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The activity's playlist and the service's playlist may be separate objects, so each gets the
     * new shuffle mode; the name is stored under PLAYLIST_MODE, where getShuffleMode reads it
     * first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-key dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, onClickListener).setNegativeButton(R.string.cancel_button, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(String message) {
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
     * soundType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Each failure
     * path shows a toast and returns without starting the service.
     */
    private void setSound(int trackIndex, int soundType) {
        // External storage must be mounted before anything else is checked; the error names the
        // sound type through getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An invalid index yields a null item, which reports that the selected item could
                // not be read.
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams are refused as a sound source.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony; notification and alarm sounds do not.
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the sound type;
                    // its RINGTONE_SET and ERROR broadcasts come back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager sound types to display names. Any other value throws
     * IllegalArgumentException, so callers must not pass request kinds like 3.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(resId);
    }

    /**
     * requestKind is 1, 2 or 3. Kind 3, alarm, maps to sound type 4 below.
     */
    private void setSoundWithPermission(int requestKind, int trackIndex) {
        // The pending pair is stored first so onRequestPermissionsResult can find the track after
        // the system dialog returns.
        this.pendingPermissionRequest = requestKind;
        this.pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE, the request kind doubles as the permission request code,
        // which onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, an explanation dialog comes first; its OK
            // asks for the permission, and any other outcome clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio68923.this.pendingPermissionRequest = -1;
                                Radio68923.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio68923.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio68923.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Radio68923.this.pendingPermissionRequest = -1;
                                Radio68923.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio68923.this.pendingPermissionRequest = -1;
                        Radio68923.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestKind);
            return;
        }
        // Permission is already held. Kind 1 maps to TYPE_RINGTONE, kind 2 to TYPE_NOTIFICATION and
        // kind 3 to TYPE_ALARM.
        switch (requestKind) {
            case 1: {
                this.setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // Reached only with the permission held; the pending pair is cleared whether or not a
        // sound was set.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds from setSoundWithPermission, and the track
     * comes from pendingTrackIndex. An empty grantResults, as from an interrupted request, counts
     * as a denial. The pending pair is cleared after every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Keeps the share entry as an always-shown action when showShareAction is set, otherwise
     * removes it. The refresh entry is kept only with needRefreshAction, and a refresh animation
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This screen has no current-track jump; the entry only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expansion replaces the playlist, so
                // refreshList can scroll back to it.
                this.savePosition();
                this.expandPlaylist();
                Radio68923.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68923");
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
            case R.id.share: {
                // Share text comes from the service when it has a track: the now-playing text
                // unless it is empty or equals R.string.no_track, plus the URI of a remote item.
                // Otherwise the activity playlist's current item is used, and with nothing found
                // the app name is shared. Example: now playing "Song" on remote URI u gives the
                // listening_to string for "Song", a space, then u.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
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
                    // Stop goes through the service's stop action rather than a direct call.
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
        // Unhandled items, the two shuffle entries among them, fall through to the superclass.
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Keys here match those onCreate reads. The scroll offset is captured only while dialog 2 is
     * showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending info fetch is saved so the recreated activity knows a fetch was in progress.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can scroll back after
        // recreation or a playlist reload.
        this.savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views onCreate looks up, among them recycler, the
        // music_controls stub and contentAdLayout.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A late ad load puts the banner into the same container onCreate used.
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio68923_activity_title);
    }

    /**
     * Lowercases "Radio" and returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks Radio68923_PlaylistManager to rebuild the playlist from the four resource arrays and
     * save it afterwards. A template playlist with the same path, id, shuffle and repeat settings
     * used in onCreate is handed over first through setCurrentPlaylist. The result arrives as
     * PLAYLIST_EXPANDED, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68923_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68923/radio_playlist_378077_396765_68923";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio68923_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68923_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68923_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68923_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68923_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68923_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the receiver calls
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.action.LOAD", null, this, Radio68923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68923_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands the activity's playlist to the service and starts at the playlist's
                // current index, or at 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio68923.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68923");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, prev and next go to it; otherwise only the
            // local selection moves and the list is redrawn. Next passes AdvanceReason.MANUAL.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getShuffleMode resolves.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
            // missing playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio68923.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68923");
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Example: ringtone on row 5 is group 1, item 5. Group 6, track
     * info, is added only for a non-null item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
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

    /**
     * Item id -1 goes to the superclass. Otherwise the group id selects the action and the item id
     * is the playlist index: 1 to 3 set a sound, 4 shares, 6 shows track info, and 11 to 19 cover
     * download-and-play, queueing, cancelling, playing, pausing, stopping, resetting progress and
     * deleting a cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Track info opens progress dialog 3; onPrepareDialog then starts the fetch for
            // pendingItem.
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Without write-settings permission the request first goes through
                // requestSettingsPermission, which resumes in onActivityResult.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        // Shares the item's listening text, or the app name when the item gives
                        // nothing.
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.getNowPlayingText(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since PendingIntents with equal intents and the same request code are
                        // reused by the system.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        // Download then play: this intent plays the item once the download
                        // completes. It carries the track index, playlist id, manager prefix, the
                        // title when present, and a PendingIntent for loading the saved playlist
                        // file.
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68923_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio68923_PlaylistManager.createLoadIntent(this, "Radio68923_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Radio68923.getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68923");
                            return true;
                        }
                        // A null PendingIntent reports that the audio service could not be
                        // started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Queueing applies only to downloadable items that are not live streams;
                    // without a bound cache service it falls back to a DOWNLOAD intent with
                    // AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Radio68923.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68923");
                return true;
            }
            case 16: {
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                // Resets the stored progress of a row to 0. For the service's current track the
                // player is released first; for any other row the reset needs the bound cache
                // service. The list is redrawn after a change.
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
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deleting a cached file goes straight to the bound cache service, or
                        // through a DELETE intent otherwise.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Cases that break land here and still report the selection as handled, even when nothing
        // was done.
        return true;
    }

    /**
     * Marks the index as current, then starts it only when the adapter has an item there and the
     * service is known. The title view cache is cleared so the next refresh rewrites the title.
     * Without a live binding the play intent is also bound, and the connection callback then
     * refreshes the UI and merges playlists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if ((audioListAdapter != null ? (AudioItem)audioListAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Managed dialogs: 2 shows track info in trackInfoView, 3 is the indeterminate progress shown
     * while info is fetched. Callers use removeDialog(3) so the next showDialog(3) creates a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio68923.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio68923.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and drops the pending
                        // item, but only while a task exists.
                        if (Radio68923.this.infoTask != null) {
                            Radio68923.this.infoTask.cancel(true);
                            Radio68923.this.infoTask = null;
                            Radio68923.this.pendingItem = null;
                            Radio68923.this.removeDialog(3);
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
     * Fills a managed dialog each time before it is shown: dialog 2 from the trackInfo fields,
     * dialog 3 by starting the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills the info rows from the trackInfo fields. Each heading, line and value is
        // shown only for a non-empty value, and hidden otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog's text has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio68923.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask unless their URI failed before; asset items read
            // embedded metadata through an asset file descriptor; any other item is fetched with
            // RemoteInfoTask. A null item removes the dialog and shows an error toast.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask.LoadListener streamCallback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 trackMetadata2) {

                                Radio68923.this.showTrackInfo(audioItem, trackMetadata2);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failing URI is remembered, so the next request for it goes
                                // straight to empty stream info.
                                lastBadHtml = url;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A URI that failed earlier shows the title and description with no stream
                    // statistics.
                    this.showTrackInfo(audioItem, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }
                this.pendingItem = audioItem;
                MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        // Metadata path: clears the fetch state, closes dialog 3 and shows dialog
                        // 2. A null metadata object gives empty artist, album and year, which
                        // hides those rows.
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                };
                if (audioItem.isAsset()) {
                    MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callback);
                    this.infoTask = metadataLoadTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        metadataLoadTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // An unreadable asset shows the info dialog without metadata. Posting
                        // defers the dialog swap until showDialog(3) has finished preparing and
                        // showing the progress dialog.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public void run() {
                                    Radio68923.this.removeDialog(3);
                                    Radio68923.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                this.infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public void run() {
                        Radio68923.this.removeDialog(3);
                        Toast.makeText(Radio68923.this, R.string.msg_unable_to_get_info_for_this_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Finishes a stream info request: clears the fetch state, then on the handler's thread closes
     * dialog 3, fills the trackInfo fields and shows dialog 2. Artist, album and year are blanked,
     * since stream info fills none of them here.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackMetadata2) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Radio68923.this.removeDialog(3);
                    String shoutcastInfo;
                    // Real stream info adds the current song under the title after a blank line
                    // and builds the status block: online when status is non-zero, then listener
                    // counts, peak, maximum and bitrate, one per line. Example: title "Jazz" and
                    // song "Tune" give "Jazz", two line separators, "Tune". The empty info
                    // instance is compared by identity and treated like null.
                    if (trackMetadata2 != null && trackMetadata2 != TrackMetadata2.getEmptyStreamInfo()) {
                        String separator = System.getProperty("line.separator");
                        Radio68923.this.trackInfoTitle = trackMetadata2.getSongTitle().length() > 0 ? audioItem.title + separator + separator + trackMetadata2.getSongTitle() : audioItem.title;
                        shoutcastInfo = new StringBuilder()
                                .append(Radio68923.this.getString(trackMetadata2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(Radio68923.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata2.currentListeners), Integer.valueOf(trackMetadata2.uniqueListeners))).append(separator)
                                .append(Radio68923.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata2.peakListeners))).append(separator)
                                .append(Radio68923.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata2.maxListeners))).append(separator)
                                .append(Radio68923.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata2.bitrate))).toString();
                    } else {
                        Radio68923.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    Radio68923.this.trackInfoShoutcast = shoutcastInfo;
                    Radio68923.this.trackInfoArtist = "";
                    Radio68923.this.trackInfoAlbum = "";
                    Radio68923.this.trackInfoYear = "";
                    Radio68923.this.trackInfoDescription = audioItem.description;
                    Radio68923.this.trackInfoScrollY = 0;
                    Radio68923.this.showingTrackInfo = true;
                    Radio68923.this.showDialog(2);
                    // The analytics label reflects whether the URI is in lastBadHtml at the moment
                    // this runs.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio68923.this.isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI that last failed.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded playlists replace the
     * activity's playlist, a failed load falls back to expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useLoadedPlaylist = false;
            if ("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service receives the new playlist is decided against the old field,
                // before it is replaced: the service has no playlist, or its playlist is the same
                // as the one this screen showed.
                if (Radio68923.this.audioService != null && (Radio68923.this.audioService.getPlaylist() == null || Radio68923.this.audioService.getPlaylist().isSamePlaylist(Radio68923.this.playlist))) {
                    useLoadedPlaylist = true;
                }
                // The loaded playlist gets repeat OFF; shuffle comes from getShuffleMode, which
                // still sees the old playlist as its fallback.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio68923.this.getShuffleMode();
                Playlist loaded = Radio68923_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio68923.this.playlist = loaded;
                    Radio68923.this.playlist.repeatMode = repeatMode;
                    Radio68923.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the service position is carried over first, then the list
                    // redraws and any auto-play runs, then the playlist is saved back.
                    Radio68923.this.syncPlaylistPosition(Radio68923.this.playlist);
                    Radio68923.this.refreshList();
                    Radio68923.this.savePlaylist();
                    if (useLoadedPlaylist) {
                        Radio68923.this.audioService.setPlaylist(Radio68923.this.playlist);
                        Radio68923.this.audioService.playerType = 3;
                    }
                    Radio68923.this.refreshPlaybackUi();
                    // A service paused on this playlist restarts the blinking time label.
                    if (Radio68923.this.audioService != null && Radio68923.this.isPlayingThisPlaylist() && Radio68923.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio68923.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays.
                Radio68923.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as for a loaded playlist, but this branch does not call
                // savePlaylist or refresh the playback UI; the refresh animation stops even when
                // no playlist came back.
                if (Radio68923.this.audioService != null && (Radio68923.this.audioService.getPlaylist() == null || Radio68923.this.audioService.getPlaylist().isSamePlaylist(Radio68923.this.playlist))) {
                    useLoadedPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio68923.this.getShuffleMode();
                Playlist expanded = Radio68923_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio68923.this.playlist = expanded;
                    Radio68923.this.playlist.repeatMode = repeatMode;
                    Radio68923.this.playlist.shuffleMode = shuffleMode;
                    Radio68923.this.syncPlaylistPosition(Radio68923.this.playlist);
                    Radio68923.this.refreshList();
                    if (useLoadedPlaylist) {
                        Radio68923.this.audioService.setPlaylist(Radio68923.this.playlist);
                        Radio68923.this.audioService.playerType = 3;
                    }
                }
                Radio68923.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra must name a
            // PlaylistStatus constant; ERROR_EXPANDING is the one status with an effect, stopping
            // the refresh animation.
            if (!"com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app378077.Radio68923.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio68923.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the control bar and list, ignoring all of them unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio68923.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, since Enum.valueOf throws
                // on any other value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the time, before the
                    // player reports Playing.
                    case Preparing: {
                        if (Radio68923.this.audioService != null) {
                            Radio68923.this.setTitleText(Radio68923.this.audioService.getNowPlayingText());
                        }
                        Radio68923.this.updateControls(true);
                        Radio68923.this.stopBlinking();
                        if (Radio68923.this.seekBar != null) {
                            Radio68923.this.seekBar.setProgress(0);
                        }
                        Radio68923.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio68923.this.resetProgress();
                        Radio68923.this.updateControls(false);
                        Radio68923.this.stopBlinking();
                        // Stopped blanks the title unless it currently shows R.string.no_track.
                        if (Radio68923.this.statusText != null && !Radio68923.this.statusText.equals(Radio68923.this.getString(R.string.no_track))) {
                            Radio68923.this.setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio68923.this.refreshPlaybackUi();
                        Radio68923.this.updateControls(true);
                        Radio68923.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        Radio68923.this.updateControls(false);
                        Radio68923.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any STATE_CHANGED broadcast the list is redrawn, so row indicators follow
                // the service.
                RecyclerView.Adapter adapter = Radio68923.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio68923.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    Radio68923.this.seekBar.setProgress(position);
                    Radio68923.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                Radio68923.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // Empty text becomes R.string.no_track. Non-empty text is replaced by "" while the
                // service is stopped and the title does not show no_track, matching the Stopped
                // handling above. Example: a stopped service announcing "Song" while the title
                // reads "Song" leaves the title blank.
                if (text != null && text.length() != 0) {
                    if (Radio68923.this.audioService != null && Radio68923.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio68923.this.statusText != null && !Radio68923.this.statusText.equals(Radio68923.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio68923.this.getString(R.string.no_track);
                }
                Radio68923.this.setTitleText(text);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR shows its message in the title when one is
            // present.
            if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio68923.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass started by cacheConnection that brings cache records in line with the files
     * on disk and with what the service is doing. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        Radio68923 activity;

        @Override
        protected final Boolean doInBackground(Object ... params) {
            Playlist playlist = this.activity.playlist;
            AudioService currentService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Cached files count as usable only while external storage is mounted.
                boolean cacheUsable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean playingThis = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThis ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            // Per row: a cached flag whose file is gone, or whose storage is
                            // unmounted, is cleared; a DOWNLOADED record without the flag becomes
                            // cached if its file exists, else NONE. Example: DOWNLOADED with the
                            // file present sets cached to true.
                            if (cacheItem.cached) {
                                if (!(cacheUsable && this.activity.isInCache(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && this.activity.isInCache(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With downloads allowed, a QUEUED row is queued again if it is
                            // downloadable and not a live stream; a PLAYING or STREAMING row that
                            // is not the service's current item becomes STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row takes STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other service state the row is skipped.
                        if (playingThis && isCurrent) {
                            CacheItem.CacheState newState;
                            if (currentService.isPlaying()) {
                                newState = currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!currentService.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the disk checks run.
                    int count = playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.hasItem(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            if (cacheUsable && this.activity.isInCache(cacheItem.fileName)) continue;
                            this.activity.audioCacheService.setItemCached(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cacheUsable && this.activity.isInCache(cacheItem.fileName)) {
                                this.activity.audioCacheService.setItemCached(uri, true);
                            } else {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only for an uncancelled pass that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
