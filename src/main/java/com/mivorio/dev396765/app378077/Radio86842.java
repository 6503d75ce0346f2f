/*
 * Android activity that lists radio tracks in a RecyclerView and drives playback through a bound
 * audio service, with downloads handled by a bound cache service. The playlist is either built
 * straight from resource arrays or, when the arrays need expansion, loaded, expanded and saved by
 * a playlist manager service that replies through local broadcasts. onStart binds both services
 * and registers three local receivers; onStop saves, cancels the cache sync task, unbinds and
 * unregisters. The playlist field is shared by the UI, the service callbacks and the receivers.
 * Most player actions apply only while the service holds a matching playlist.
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
 * Displays an audio list
 */
public class Radio86842 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set to true when the framework asks for a retained non-configuration instance, and back to
     * false in each onPause.
     */
    private boolean retainedInstance;
    /**
     * True when the track type and file arrays describe a playlist the manager has to expand. It
     * chooses between the manager's load/expand/save path and the direct build in onCreate, and it
     * gates the save in onStop and the reload in onRestart. It is kept across recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem has been found, and either animation helper clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; both animation helpers check it before use.
     */
    private MenuItem refreshMenuItem;

    /**
     * Joined with the folder prefix into playlistPath; the string itself is only used through that
     * path.
     */
    private static final String playlistName = "radio_playlist_378077_396765_86842";
    /**
     * Relative path given to the PlaylistBuilder both in the direct build of onCreate and in
     * refreshPlaylist, so both builds point at the same location.
     */
    private static final String playlistPath = "Radio86842/" + playlistName;

    /**
     * Maximum age of a saved playlist
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Player type passed to the audio service
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * If possible, play this index when the track loads
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Arrives from a notification?
     */
    private static final String AUTO_PLAY_FROM_NOTIFICATION = "fromNotification";

    /**
     * For saving, restoring list position
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Playlist player state
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * Current track index
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Audio service broadcasts
     */
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED";
    /**
     * This action and the four around it form the filter registered in onStart, and
     * AudioServiceReceiver tells them apart by action name.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED =
            "com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev396765.app378077.broadcast.ERROR";

    /**
     * Audio service actions
     */
    private static final String ACTION_AUDIO_START = "com.mivorio.dev396765.app378077.audio.action.START";
    /**
     * Used only for the deferred play intent built in the cache-and-play context menu case; the
     * other play requests use the action that the bound service reports through getPlayAction.
     */
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev396765.app378077.audio.action.PLAY";

    /**
     * Audio cache actions
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD";
    /**
     * Sent to the cache service by intent only when no cache service is bound, as the fallback of
     * the delete-from-cache menu item.
     */
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev396765.app378077.AudioCache.action.DELETE";

    /**
     * Intent extras
     */
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev396765.app378077.extra.AUTOPLAY";
    /**
     * Carries the pending play intent next to EXTRA_AUTOPLAY when a cache-and-play download has to
     * be started by intent because the cache service is not bound.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TITLE = "com.mivorio.dev396765.app378077.extra.TITLE";
    private static final String EXTRA_STATE = "com.mivorio.dev396765.app378077.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev396765.app378077.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE";
    /**
     * Playlist index passed with play requests to the audio service, both direct and deferred.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app378077.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app378077.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Nests a pending playlist-load intent inside the deferred play intent, so whoever receives
     * the play request can also load this activity's saved playlist file.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev396765.app378077.extra.FROM_URI";

    /**
     * Playlist manager actions, broadcasts and extras
     */
    private static final String ACTION_PLAYLIST_LOAD =
            "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.action.LOAD";
    /**
     * Sent by refreshPlaylist. PlaylistManagerReceiver handles the EXPANDED reply and an ERROR
     * broadcast whose status is ERROR_EXPANDING.
     */
    private static final String ACTION_PLAYLIST_EXPAND =
            "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE =
            "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.action.SAVE";
    /**
     * This action and the four below are added to the playlist manager filter in onStart and
     * dispatched by PlaylistManagerReceiver.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * When this arrives, the receiver answers by asking the manager to expand the playlist again.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.mivorio.dev396765.app378077.Radio86842.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";
    /**
     * Age limit sent with a load request; loadPlaylist passes either ONE_DAY_MILLIS or 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * refreshPlaylist always sets this to true on its expand request.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the name of a PlaylistStatus constant, parsed with valueOf in the error branch of
     * PlaylistManagerReceiver.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS";

    /**
     * Ringtone service actions and extras
     */
    private static final String ACTION_RINGTONE_SET =
            "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR =
            "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR";
    /**
     * setRingtone sends the AudioItem itself, the playlist folder and the ringtone type in these
     * three extras.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
            "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Title saving
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Track info
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for the pending AudioItem saved as a Parcelable; when it is present on restore, a track
     * info lookup was running and onCreate treats the dialog as being restored.
     */
    private static final String IS_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keeps lastBadTrackInfoHtml across recreation, so a stream whose info fetch failed is not
     * fetched again right after a rotation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the info dialog's ScrollView; it is written only while the dialog shows and
     * reapplied by onPrepareDialog.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * This key and the next two keep the refresh flags and the expandable flag across recreation;
     * onCreate reads all three back from the saved state.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ringer permission request codes
     */
    private static final int RINGTONE_RINGTONE = 1;
    /**
     * Request codes 1 to 3 serve both as the permission request code and as the value
     * onRequestPermissionsResult switches on. Any other code goes to the base class in that
     * switch, so these must not clash with codes the base activity uses.
     */
    private static final int RINGTONE_NOTIFICATION = 2;
    private static final int RINGTONE_ALARM = 3;

    /**
     * Ringtone types passed to the ringtone service
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * The ringtone types sent to SetRingtoneService are 1, 2 and 4; getRingtoneTypeName maps them
     * back to display strings and throws on any other value.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * -1 means no ringtone request is in flight. It is set together with pendingPermissionTrack
     * when a request starts, and both go back to -1 when the request completes, is refused or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting for permission. onRequestPermissionsResult and
     * onActivityResult read it, because neither result carries the track.
     */
    private int pendingPermissionTrack = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Reused toast
     */
    private Toast toast = null;

    /**
     * Last swatch color passed to onToolbarSwatchReady, used as the background of the controls
     * bar.
     */
    private int toolbarColor;
    /**
     * The starting value stays in use only when applyThemeColors gets -1 and finds no toolbar
     * theme attribute.
     */
    private int themeColor = -1 ^ (1 << 29);
    /**
     * Recomputed by applyThemeColors, first as a copy of themeColor and then from the toolbar
     * theme when that attribute resolves.
     */
    private int accentColor = -1 ^ (1 << 29);

    /**
     * Current playlist
     */
    private Playlist playlist;

    /**
     * Media service
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection callback arrives; onStop unbinds when either flag is set.
     */
    private boolean serviceBindingStarted = false;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers register on it, so they only see broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Show ringtone setting options
     */
    private boolean ringtoneEnabled = false;

    /**
     * Show notification sound setting options
     */
    private boolean notificationSoundEnabled = false;

    /**
     * Show alarm sound setting options
     */
    private boolean alarmSoundEnabled = false;

    /**
     * Show share option in the context menu and the options menu
     */
    private boolean shareEnabled = true;
    /**
     * Controls the share item of the options menu, separately from shareEnabled, which governs the
     * share entry of the track context menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Audio cache service
     */
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Several menu actions fall back to sending an intent to
     * AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * For the blinker
     */
    private boolean textBlinkVisible = false;

    /**
     * Blinks the current time while paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible; BlinkTimer decides how
            // often the runnable runs.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is toggled after it is applied, so the first tick hides the label
                // because textBlinkVisible starts as false.
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Handler on the main thread
     */
    private final Handler mainHandler = new Handler();

    /**
     * Resource passed to AppInfo when building share texts
     */
    int appNameResId = -1;

    /**
     * Track info
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackItem;
    TrackInfoTask2 trackInfoTask;
    volatile String lastBadTrackInfoHtml;

    /**
     * For the orientation change
     */
    private int lastRotation = -1;

    /**
     * Index of track to play, if already loaded
     */
    private int autoPlayTrackIndex = -1;

    /**
     * For status text
     */
    private String statusText;

    /**
     * For the progress updater
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * For updating the seekbar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second only while the service reports playing, so after a pause
            // or stop the loop ends after one last update. syncPlayerUi starts it, and onStop
            // removes it from currentTimeView.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service means there is none yet; the bar gets -1
                    // and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the label changes, and the repost goes through
                    // currentTimeView, which setCurrentTime has just looked up.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Track title, set by setTrackTitle()
     */
    private TextView trackTitleView;

    /**
     * Play/pause/stop buttons
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean autoPlayPending;

    /**
     * Cleared when the cache service disconnects
     */
    private TrackInfoTask cacheTask;

    /**
     * Connection to the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's serviceRef. The current and loaded cache file
            // names are set before the sync task starts, and the task then compares every playlist
            // item against the cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio86842_cache.dat");
            // Kept in a field so onStop can cancel it; the activity reference is assigned before
            // execute because doInBackground reads the activity's fields.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio86842.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag makes the next onStart bind again.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Connection to the audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // audioService is null-checked below in case serviceRef yields no service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Updates the controls first; syncPlayerUi does nothing unless the service already
            // holds a matching playlist.
            syncPlayerUi();
            // When reconnecting to paused playback of this playlist, the time blink resumes, since
            // onStop stopped it.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                // The playlist is handed over only when the service has none or an empty one; a
                // service holding a different non-empty playlist keeps it.
                if ((playingList == null) || (playingList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playingList)) {
                    playlist = playingList;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingList);
                    }
                }
                // A track index from the launching intent takes precedence over autoPlayPending.
                // Both are consumed here, so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code ensureWriteSettingsPermission uses for the system write-settings
        // screen. The result code is ignored and canWriteSettings is asked again; if the
        // permission is now present, the storage step resumes for the remembered request and
        // track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPermissionTrack != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                // The permission is still missing, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Radio controls
     */
    @Override
    public void onClick(View view) {
        // Handles the controls bar buttons and the shuffle and repeat indicators, by view id.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always loads this activity's playlist into the service first, replacing
                    // whatever it held. It then sends the service's own play action with the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio86842");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous goes through the service only while the service holds this playlist;
                // otherwise only the local selection moves back, and the list redraws to show it.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, moving the local selection with a MANUAL
                // advance reason when the service holds another playlist.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles by the stored default mode rather than the playlist's field, since
                // getDefaultPlaylistMode reads the saved preference first.
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
                // counts as OFF, so the first tap then gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * To control shuffle
     *
     * @param mode         Mode
     * @param toastMessage If not null or empty, show this toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Sets the mode on both the local playlist and the service's playlist, which may be
        // different objects, then stores it under PLAYLIST_MODE so getDefaultPlaylistMode returns
        // it for playlists built or loaded later.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playingList = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingList != null) {
            playingList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is in place before the toast
                // shows.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * To control repeat
     *
     * @param mode         Mode
     * @param toastMessage If not null or empty, show this toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Repeat goes through the service setter rather than its playlist, then to the local
        // playlist, and is stored under REPEAT_MODE.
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
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Show a toast message, reusing the same toast
     *
     * @param message Text to show
     */
    private void showToast(String message) {
        // Reuses a single Toast, so quick repeated taps replace the text instead of queuing
        // several toasts; null or empty text shows nothing.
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86842_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id selects the action, both as set in
        // onCreateTrackMenu; an id of -1 is not a track entry and goes to the base class.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int which = item.getGroupId();
        AudioItem selectedTrack;
        switch (which) {
            // The three sound cases share one flow. Without write-settings access the user is
            // first sent to the system screen and onActivityResult resumes with
            // ensureStoragePermission; with it, the storage permission step runs at once. A
            // disabled option breaks to the final return true.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_RINGTONE, id);
                    } else {
                        ensureWriteSettingsPermission(RINGTONE_RINGTONE, id);
                    }
                    return true;
                }
                break;

            case 2: // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_NOTIFICATION, id);
                    } else {
                        ensureWriteSettingsPermission(RINGTONE_NOTIFICATION, id);
                    }
                    return true;
                }
                break;

            case 3: // Alarm
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_ALARM, id);
                    } else {
                        ensureWriteSettingsPermission(RINGTONE_ALARM, id);
                    }
                    return true;
                }
                break;

            case 4: // Share
                // The share text comes from buildNowPlayingText; when that is empty, the
                // listening_to string is filled with the app name.
                if (shareEnabled) {
                    AudioItem audioItem;
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameResId);
                                text = this.getString(R.string.listening_to,
                                        appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    // intent is still null after an error toast; the case then breaks and the
                    // method returns true.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6: // Track info
                // Stores the chosen item and opens the progress dialog with id 3; onPrepareDialog
                // starts the lookup for pendingTrackItem.
                if ((playlist != null) && (selectedTrack = playlist.getItem(id)) != null) {
                    selectedTrack.type.isLiveStream();
                    pendingTrackItem = selectedTrack;
                    showDialog(3);
                }
                break;

            // Downloads the track through the cache service and hands it a PendingIntent that
            // plays this track with the radio player type. Live streams, non-downloadable items
            // and invalid indices break without doing anything.
            case 11: { // Cache the track and play it
                if (playlist == null) {
                    break;
                }
                AudioItem trackToPlay = playlist.getItem(id);
                if ((trackToPlay == null) || !trackToPlay.isDownloadable()
                        || trackToPlay.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents
                // that differ only in extras are otherwise matched as the same one, and with flags
                // 0 the old one would be returned with its old extras.
                int playRequestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String displayName = trackToPlay.title;
                Intent playIntent;
                playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                int flags = 0;

                // Track
                playIntent.putExtra(EXTRA_TRACK_INDEX, id);

                // Player
                playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);

                // Playlist
                if (currentPlaylist != null) {
                    // The playlist id lets the play request name the playlist it refers to.
                    playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                }

                // Playlist manager
                playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio86842_PlaylistManager.getExtraPrefix());

                // Title
                if ((displayName != null) && (!displayName.isEmpty())) {
                    // The title extra is added only for a non-empty title.
                    playIntent.putExtra(EXTRA_TITLE, displayName);
                }

                // Playlist-loading intent
                Intent loadPlaylistIntent = Radio86842_PlaylistManager.createLoadIntent(this,
                        "Radio86842_playlist.json");
                // The nested load intent needs a distinct request code for the same reason as
                // playRequestCode.
                PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                        IdGenerator.next(), loadPlaylistIntent, flags);
                // The nested load intent travels inside the play intent.
                playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingLoadIntent);

                // Track intent
                PendingIntent pendingIntent = PendingIntent.getService(this,
                        playRequestCode, playIntent, flags);

                if (pendingIntent != null) {
                    // A bound cache service gets the download directly; otherwise the same uri and
                    // pending intent travel in a DOWNLOAD intent with autoplay on.
                    if (audioCacheService != null) {
                        audioCacheService.download(trackToPlay.uri, false, true,
                                pendingIntent);
                    } else {
                        Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA_FROM_URI, trackToPlay.uri);
                        cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                        cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                        startService(cacheIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio86842");
                return true;
            }

            // Queues a plain download without playback; the unbound fallback sends the same
            // DOWNLOAD action with autoplay set to false.
            case 12: { // Cache track
                if (playlist == null) {
                    break;
                }
                selectedTrack = playlist.getItem(id);
                if ((selectedTrack == null) || !selectedTrack.isDownloadable()
                        || selectedTrack.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(selectedTrack.uri);
                    return true;
                } else {
                    Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra(EXTRA_FROM_URI, selectedTrack.uri);
                    cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                    startService(cacheIntent);
                    return true;
                }
            }

            case 13: // Stop caching
                // Cancelling needs the bound service; without it, or without the item, the case
                // breaks and the method still returns true.
                if ((playlist != null) && (audioCacheService != null)
                        && ((selectedTrack = playlist.getItem(id)) != null)) {
                    audioCacheService.cancelDownload(selectedTrack.uri);
                    return true;
                }
                break;

            // Selecting a track and forcing a reload both play the index through playTrack.
            case 14: // Select track
            case 15: // Force reload
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio86842");
                break;

            case 16: // Pause selected
                // Pause acts only when the service holds this playlist and the item is its current
                // track, so the entry on another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17: // Stop selected
                // Stop uses the same test as pause before sending the service's stop action.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18: { // Reset
                // The player is released only when the item is the service's current track of this
                // playlist. In either case the item's cached progress is set to 0 when the cache
                // service is bound, and the list redraws only if something changed.
                boolean refreshNeeded = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: { // Delete from cache
                if (playlist == null) {
                    break;
                }
                // Deletes the cached copy either directly through the bound service or through a
                // DELETE intent; a missing item breaks without action.
                selectedTrack = playlist.getItem(id);
                if (selectedTrack != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(selectedTrack.uri);
                    } else {
                        Intent cacheIntent = new Intent(ACTION_CACHE_DELETE,
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA_FROM_URI, selectedTrack.uri);
                        startService(cacheIntent);
                    }
                    return true;
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Radio86842_activity_title);

        // Radio override
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub at music_controls is replaced by the radio controls layout. NO_ID keeps the
        // inflated layout's own id, so the later lookups of the play, pause and stop buttons and
        // the title and time views find them.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play/pause/stop
        if (playButton == null) {
            // Buttons are looked up lazily; updatePlayPauseButtons uses the same find-if-null
            // pattern, so either may run first.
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

        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the share paths pass it to AppInfo.getAppName.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore track info
        boolean restoringTrackInfo;
        // Restores the track info state. A saved pending item means a lookup was running, so it
        // counts as restoring too, which makes the playlist load below use a max age of 0 instead
        // of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(IS_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved status line back into the title view before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Check intent for autoplay
        Intent intent = getIntent();
        if (intent != null) {
            // AUTO_PLAY_TRACK gives a track index to play once both the playlist and the service
            // are ready; -1 means none. playerConnection or updateListAdapter consumes it,
            // whichever finds both ready first.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(AUTO_PLAY_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // Load the playlist if necessary
        if (!Radio86842_PlaylistManager.isLoading(this)) {

            // Get expandable status
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio86842_track_types, R.array.Radio86842_track_files);

            // Different load methods depending on expandable or not
            if (playlistExpandable) {
                // Expandable playlists are only requested here; the result comes back as a LOADED
                // or NOT_LOADED broadcast. A normal start accepts a saved file up to one day old,
                // while a shown or restored info dialog makes the request with max age 0.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built on the spot from the four resource arrays and
                // shown at once, without the playlist manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = playlistPath;
                builder = builder.fromResources(this,
                        R.array.Radio86842_track_files,
                        R.array.Radio86842_track_titles,
                        R.array.Radio86842_track_descriptions,
                        R.array.Radio86842_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // Both builders in this class use the class name as the playlist id.
                builder.id = getClass().getName();
                playlist = builder.build();
                updateListAdapter();
            }
        } else {
            // The manager is already loading, so no second load is sent. On a fresh start the
            // flags are computed here; after recreation they come from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio86842_track_types,
                                R.array.Radio86842_track_files);
            }
            // An expansion still in progress gets its refresh animation back, deferred until the
            // menu exists.
            if (Radio86842_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume mode
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the toolbar colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the dialog showing collected track info and id 3 the progress dialog shown while
        // it is fetched. Managed dialogs are created once and then reused, so their content is
        // filled in onPrepareDialog rather than here.
        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing or cancelling clears showingTrackInfo, so
                                // onPrepareDialog and the saved state stop treating the dialog as
                                // open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: // Loading track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the running lookup and
                                // forgets the item; removeDialog discards the managed dialog so a
                                // new one is created the next time.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Adjust the share menu item
        if (shareMenuEnabled) {
            // With sharing on, the share item is forced onto the action bar with its icon; with
            // sharing off it is removed from the menu.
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
        // Only expandable playlists keep the refresh item. If an animation was requested before
        // the menu existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Group ids select the action in onContextItemSelected and the item id carries the track
        // index. An invalid index gets no entries at all.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // An item with a title gets it as the header plus a track info entry; without
                    // an item only the generic header is set.
                    menu.setHeaderTitle(audioItem.title);

                    // Track info
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Phones only
                if (ringtoneEnabled && hasPhoneService()) {
                    // The ringtone entry needs a phone; hasPhoneService treats a missing
                    // TelephonyManager as a phone.
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                // All device types
                if (notificationSoundEnabled) {
                    // Notification and alarm sounds are offered on every device type when enabled.
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup and drops the service reference; unbinding already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemProcessed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // With a track in the service, the text is the service's now-playing line unless
                // it equals the no_track text, followed by a space and the stream uri for remote
                // items. Otherwise the local current item is formatted by buildNowPlayingText.
                if ((audioService != null) && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if ((playingTitle != null) && (playingTitle.length() > 0)
                            && !playingTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to,
                                playingTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing to describe: the listening_to string is filled with the app name
                // instead.
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    nowPlaying = this.getString(R.string.listening_to,
                            appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                itemProcessed = true;
            }
            break;
            case R.id.refresh:
                // The list position is stored before refreshing, so updateListAdapter can scroll
                // back to it when the expanded playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio86842");
                Analytics.trackEvent("Radio", "Refresh", null);
                itemProcessed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemProcessed = true;
                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemProcessed = true;
            }
            break;
            // The shuffle items are not marked as handled, so the base class also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one they go
                // to the base class unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemProcessed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemProcessed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemProcessed = true;
                }
                break;
        }
        // Unhandled items go to the base class, whose answer is returned.
        if (!itemProcessed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and playback state each time the activity leaves the
        // foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the info dialog from the trackInfo fields each time it is shown. Each
                // optional section (artist, album, year, the trackInfoShoutcast text and
                // description) has a heading, a divider line and a text view that are all shown
                // when the value is non-empty and all hidden otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView info;
                    info = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (info != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        String titleForDialog = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                                ? this.getString(R.string.track_has_no_title) : trackInfoTitle;
                        info.setText(titleForDialog);
                    }
                    View heading;
                    View line;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoArtist);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    info = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoAlbum);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    info = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoYear);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    info = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoDescription);
                            info.setVisibility(View.VISIBLE);
                            // The scroll is posted rather than applied at once, so it runs after
                            // the text just set has been laid out; trackInfoScrollY is 0 for a
                            // fresh dialog and the saved offset after recreation.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the lookup for pendingTrackItem. Live streams fetch stream info unless
                // this uri failed last time, asset items read metadata from the asset file, and
                // other items fetch remote metadata; each success opens the dialog with id 2.
                final AudioItem pendingInfo = pendingTrackItem;
                if (pendingInfo != null) {
                    if (pendingInfo.type.isLiveStream()) {
                        // A uri equal to lastBadTrackInfoHtml skips the fetch and goes straight to
                        // showTrackInfo with the empty stream info.
                        if (isNewTrackInfoHtml(pendingInfo.uri)) {
                            pendingTrackItem = pendingInfo;
                            final StreamInfoTask.LoadListener streamInfoListener =
                                new StreamInfoTask.LoadListener() {
                                    @Override
                                    public void onLoaded(TrackMetadata2 metadata) {
                                        showTrackInfo(pendingInfo, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // A failed fetch marks this stream as failed, so the next
                                        // request skips the fetch.
                                        lastBadTrackInfoHtml = url;
                                    }
                                };
                            StreamInfoTask remoteTask = new StreamInfoTask(streamInfoListener);
                            // The task is kept so that cancelling the progress dialog or onDestroy
                            // can cancel it.
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingInfo.uri});
                        } else {
                            showTrackInfo(pendingInfo, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        pendingTrackItem = pendingInfo;
                        MetadataCallback metadataListener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                // Clears the task and the progress dialog, copies the metadata
                                // fields (empty strings when metadata is null), keeps the item's
                                // title and description, and opens the dialog with id 2 scrolled
                                // to the top.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = pendingInfo.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingInfo.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        if (pendingInfo.isAsset()) {
                            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataListener);
                            trackInfoTask = metadataLoadTask;
                            try {
                                // Path is file + album directory
                                String filename = pendingInfo.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // An asset's path is folder/uri when the playlist has a non-empty
                                // folder, else the uri alone; folder "a" and uri "b.mp3" give
                                // "a/b.mp3".
                                String fullPath = ((folder != null) && (!"".equals(folder))) ?
                                        folder + "/" + filename : filename;
                                metadataLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the dialog falls back to the
                                // item's own title and description, through a post to the main
                                // handler.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(pendingInfo, TrackMetadata2.getEmptyStreamInfo());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingInfo.uri});
                        }
                    }
                } else {
                    // No item to look up: the progress dialog is removed in a posted runnable,
                    // after this prepare call has returned.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // requestCode is one of the RINGTONE_ request codes, 1 to 3. The track index comes from
        // pendingPermissionTrack, not from the result.
        switch (requestCode) {
            case RINGTONE_RINGTONE:
                // Only a granted first result goes on to setRingtone; a denial ends without a
                // message.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case RINGTONE_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case RINGTONE_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Whatever the result, the pending request is cleared afterwards.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, returning to the activity checks the manager's status:
        // EXPANDED triggers a fresh expansion, SAVED reloads the file with the one-day limit, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio86842_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The Parcelable is written only while a lookup is running, so an absent key on restore
        // means no lookup.
        if (pendingTrackItem != null) {
            outState.putParcelable(IS_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadTrackInfoHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and restore falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetch the player mode
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBindingStarted) {
            // The flag is set before bindService, so a second onStart before the callback does not
            // bind again; the bind intent carries the START action and the radio player type.
            serviceBindingStarted = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's return value here and is set again in
            // onServiceConnected, so a failed bind leaves it false and the next onStart tries
            // again.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            // An incoming intent matches only if each of its categories is in the filter, so
            // broadcasts carrying categories other than DEFAULT are not received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringer broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Synchronize ui
        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist in case it's been expanded
        if (playlistExpandable && !Radio86842_PlaylistManager.isSaving(this)) {
            // Expandable playlists are saved on every stop unless the manager is already saving.
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            // The sync task is cancelled before unbinding, because its background loop reads
            // audioCacheService from the activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player
        if (serviceBound || serviceBindingStarted) {
            // Unbinds when a bind was started, even if the connection never arrived.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringer receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so they are looked up again; a null trackTitleView also
        // makes the next syncPlayerUi set the title.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopRefreshAnimation();
        // onServiceConnected starts the blink again while paused.
        if (blinker != null) {
            blinker.stop();
        }
        // The time label is made visible again in case the blinker left it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color: the controls bar keeps its background, but the icons are still
        // tinted through applyThemeColors with the accent value.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities accepted as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indices are ignored and nothing is played or recorded.
        if (index < 0) {
            return;
        }

        // Play the selected track
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio86842");
    }

    /**
     * Generate the text for sharing
     *
     * @param audioItem Audio item
     * @return Display string
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Returns the listening_to text, or an empty string when there is nothing to show.
        String nowPlaying = "";
        // Wraps the title with whatever artist, album and year exist in parentheses. For example
        // title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a title
        // with none of the three stays "Song". Without a title the uri alone is used.
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                    title = nowPlaying;
                }
                // Remote items get the uri appended after a space, so "Song (A)" with uri u
                // becomes "Song (A) u"; local items keep only the formatted title.
                nowPlaying = audioItem.isRemote() ? ((title.length() > 0) ? (title + " ") : title)
                        + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // Non-empty text goes through the listening_to format string; empty stays empty so callers
        // can fall back to the app name.
        nowPlaying = (nowPlaying.length() > 0) ? this.getString(R.string.listening_to, nowPlaying) : "";
        return nowPlaying;
    }

    /**
     * Ringer permissions request
     *
     * @param requestCode  Type of request
     * @param requestValue Associated value
     */
    private void ensureStoragePermission(int requestCode, int requestValue) {
        // Records the request first, because the permission result and the rationale dialog only
        // see the request code. Without the permission it either explains first, when the system
        // asks for a rationale, or requests directly; with it the ringtone is set at once.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = requestValue;

        // Check
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show confirmation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request reuses pendingRequestCode, so
                                        // onRequestPermissionsResult receives the same code from 1
                                        // to 3.
                                        ActivityCompat.requestPermissions(Radio86842.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the explanation forgets the request, as
                                        // cancelling the dialog does below.
                                        pendingRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: request codes 1, 2 and 3 become ringtone types 1, 2 and 4.
            switch (requestCode) {
                case RINGTONE_RINGTONE:
                    setRingtone(requestValue, RINGTONE_TYPE_RINGTONE);
                    break;

                case RINGTONE_NOTIFICATION:
                    setRingtone(requestValue, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case RINGTONE_ALARM:
                    setRingtone(requestValue, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Ringer permissions request. Give the user the option to cancel.
     *
     * @param requestCode  Type of request
     * @param requestValue Associated value
     */
    private void ensureWriteSettingsPermission(final int requestCode, int requestValue) {
        // Asks the user first; on OK it opens the system write-settings screen for this package
        // with request code 50, and onActivityResult continues from there. Cancel or dismissal
        // clears the pending request.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = requestValue;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                Radio86842.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Show a confirmation dialog
     *
     * @param message        String to show
     * @param listener       Button listener
     * @param cancelListener Cancel listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the current time
     */
    private void setCurrentTime(String text) {
        // Finds the time label on first use; while the layout lacks it, nothing happens.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the color of the icons
     */
    private void applyThemeColors(int color) {
        // -1 means take the primary color of the toolbar theme attribute; any other value is used
        // as the color itself. If the attribute does not resolve, themeColor keeps its previous
        // value.
        if (color != -1) {
            this.themeColor = color;
        } else {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        }
        // The accent starts as themeColor and is replaced by the toolbar theme's accent when the
        // attribute resolves, with themeColor as its fallback.
        accentColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's colors with themeColor while keeping its shape.
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the ringtone for the selected audio file
     *
     * @param which Index in the playlist
     * @param type  Ringtone type
     */
    private void setRingtone(int which, int type) {
        // Checks in order: mounted external storage, a playlist, a valid index, not a live stream,
        // and a phone for the ringtone type. Each failure shows a toast and stops; only then does
        // SetRingtoneService get the item, folder and type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Notification and alarm sounds are allowed without a phone; only the ringtone type
            // needs one.
            if (!hasPhoneService() && (type == RINGTONE_TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
            intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
            intent.putExtra(EXTRA_RINGTONE_TYPE, type);
            startService(intent);
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the title string
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title still survives
        // recreation through onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Play the track at the given index
     */
    private void playTrack(final int index) {

        // Set the current track index
        if (playlist != null) {
            // The index is stored in the local playlist even when nothing can be played.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so nothing plays until the adapter exists and has that
        // index.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem selectedTrack = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (selectedTrack != null && audioService != null) {
            // The service gets this playlist, the radio player type and autoplay off, then the
            // play action with the index.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing trackTitleView makes syncPlayerUi write the new now-playing text.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and the connection
            // callback syncs the UI instead.
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Show track info in a dialog
     *
     * @param audioItem The item being examined
     * @param streamInfo Stream info to show
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 streamInfo) {
        // May be reached from a task callback, so the dialog work is posted to the handler created
        // with the activity on the main thread. The task and pending item are cleared right away.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String cr = System.getProperty("line.separator");
                    // Real stream info, compared by reference against getEmptyStreamInfo(), adds
                    // the current song title after two line separators and builds the
                    // trackInfoShoutcast text; otherwise only the item title is shown.
                    if ((streamInfo != null) && (streamInfo != (TrackMetadata2.getEmptyStreamInfo()))) {
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ?
                            audioItem.title + cr + cr + streamInfo.getSongTitle() : audioItem.title;
                        // A status of 0 shows the offline text, any other value the online text.
                        String status = Radio86842.this.getString((streamInfo.status == 0) ?
                                R.string.metadata_status_offline : R.string.metadata_status_online);
                        // Lines for status, current and unique listeners, peak, maximum and
                        // bitrate are joined with the platform line separator.
                        trackInfoShoutcast = status + cr +
                                Radio86842.this.getString(R.string.metadata_current_listeners,
                                            streamInfo.currentListeners, streamInfo.uniqueListeners) + cr +
                                Radio86842.this.getString(R.string.metadata_peak_listeners,
                                            streamInfo.peakListeners) + cr +
                                Radio86842.this.getString(R.string.metadata_max_listeners,
                                            streamInfo.maxListeners) + cr +
                                Radio86842.this.getString(R.string.metadata_bitrate,
                                    streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info never fills artist, album or year, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label tells whether this uri is still marked as failed.
                    final String result = isNewTrackInfoHtml(audioItem.uri)
                            ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", result);
                }
            });
        }
    }

    /**
     * Is this device able to make phone calls?
     */
    private boolean hasPhoneService() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
        // does.
        return (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Get the readable format of a ringer type
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only 1, 2 and 4 are valid, and setRingtone calls this only with those constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Expand the playlist again
     */
    private void refreshPlaylist() {
        // Hands the manager a playlist with the same path, id and modes as the direct build, plus
        // the four resource array ids, and asks it to expand and save to the JSON file. The
        // animation stops on EXPANDED or on an ERROR_EXPANDING status.
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                null, getApplicationContext(), Radio86842_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = playlistPath;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The playlist goes to the manager through a static setter rather than the intent.
        Radio86842_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Radio86842_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Radio86842_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Radio86842_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Radio86842_track_types);
        intent.putExtra(EXTRA_FILENAME, "Radio86842_playlist.json");
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Starts at once, or waits for the menu if the refresh item is not there yet.
        startRefreshAnimation();
    }

    /**
     * Create or update the list adapter
     */
    private void updateListAdapter() {

        // Creates the adapter on the first call and later only swaps in the new playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86842);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // List position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls to the position saveListPosition stored, or 0 when none was stored.
        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play?
        if (playlist != null && audioService != null) {
            // Autoplay here only takes over a stopped service, or a paused one holding another
            // playlist; a playing service, or one paused on this playlist, is left alone. The
            // request is consumed in every case.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No autoplay request, so the flags stay as they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get access to the preferences
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, unlike getPreferences, which the list position uses and which
        // is tied to this activity class.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the default playlist settings
     *
     * @return The default shuffle mode
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        // Precedence: the stored PLAYLIST_MODE, then the local playlist's mode, then the
        // service's, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
        // constant.
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode defaultMode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (defaultMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultMode;
    }

    /**
     * Save the first visible list item and the playlist state
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row (0 when no row is fully visible) and, with a
            // playlist, its playback state name and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Is this playlist loaded into the current media player?
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist matching this one, in any playback state;
        // false without a service or playlist.
        return ((audioService != null) && (playlist != null))
                ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Can the app modify system settings?
     */
    private boolean canWriteSettings() {
        // Before API 23 this access is granted at install, so the method returns true; from 23 on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expanded playlists need to be loaded
     *
     * @param maxAgeMillis Expire after this number of milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the JSON file with the given age limit; the answer arrives in
        // PlaylistManagerReceiver as LOADED or NOT_LOADED.
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                null, this, Radio86842_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Radio86842_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Hand a loaded playlist to the audio service, keeping the current track
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // Replaces the service's playlist with the loaded one while keeping the playing track
        // selected in it.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                // Playlist.prepare() is called immediately before matches(). Keep the two
                // together and in this order.
                Playlist.prepare();
                // When the service list matches ours, the loaded list keeps the current index it
                // came with.
                if (!playingList.matches(playlist)) {
                    // A service playing an unrelated playlist is left untouched.
                    if (!playingList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // If the currently-playing track is also in the new playlist,
                    // update the selection
                    int index = playingList.getCurrentIndex();
                    // When the service's own index does not point at the item it is playing, that
                    // item is looked up in the new list, first as an item and then by uri. If the
                    // service plays an item at index 3 that moved to 5, the loaded list selects 5;
                    // a result of -1 leaves its index unchanged.
                    if (index == -1 || !AudioItem.areSame(playingList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackPlaying = audioService.getCurrentItem();
                        if (trackPlaying != null) {
                            index = loadedPlaylist.indexOf(trackPlaying);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(trackPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Share the playback state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Update the track service
            audioService.setPlaylist(loadedPlaylist);
            // The loaded list goes to the service with the radio player type.
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Listens to the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Cache progress
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player state, position and text changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String text;

            // Return if the playlist was not loaded into the
            // current media player service
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            // Every broadcast is ignored while the service holds another playlist.
            if (!isCurrentPlaylist) {
                return;
            }

            // State?
            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateText = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Playing shows pause, stops the blink and makes the time visible again.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing shows pause, takes the title from the service and resets the bar
                    // and the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and the time and shows play.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Any state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Position changed?
            else if (ACTION_POSITION_CHANGED.equals(action)) {
                // The position extra falls back to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int currentTime = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTime(TimeFormatter.format(currentTime));
                }
            }

            // Text changed?
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no_track string. While stopped with a real title showing,
                // the new text is replaced by an empty one, the same blanking used for Stopped.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }

            // Error?
            else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                // An error broadcast replaces the title with its message when one is given.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens to the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // For LOADED and EXPANDED, needsReload is decided before playlist is replaced, so it
            // reflects whether the service had no playlist or held the old version of this one.
            String action = intent.getAction();

            // Loaded?
            if (ACTION_PLAYLIST_LOADED.equals(action)) {

                // Need to update the player if this is the same playlist
                final boolean needsReload = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve all shared values
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode;
                // Every loaded or expanded playlist starts with repeat OFF and the default shuffle
                // mode.
                shuffleMode = getDefaultPlaylistMode();

                // Switch to the loaded playlist
                Playlist loadedPlaylist = Radio86842_PlaylistManager.getCurrentPlaylist();
                // The manager publishes its result through a static getter; a null result changes
                // nothing.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the loaded playlist is currently playing, replace it
                    updateServicePlaylist(playlist);

                    // Update the list adapter
                    updateListAdapter();

                    // The loaded playlist is written back through the manager right after loading.
                    savePlaylist();

                    // Reload the player if it had this playlist
                    if (needsReload) {
                        // A service that had no playlist or the old version gets the new one here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // Update player UI
                    syncPlayerUi();
                    // The blink resumes if the service holds this playlist and is paused.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Not loaded?
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {

                // Expand
                refreshPlaylist();
            }

            // Expanded?
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {

                // Need to update the player if this is the same playlist
                final boolean needsReload = (audioService != null) &&
                        ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve all shared values
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getDefaultPlaylistMode();

                // Switch to the expanded playlist
                Playlist expandedPlaylist = Radio86842_PlaylistManager.getCurrentPlaylist();
                // Same switch as for a loaded playlist, without the save.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the expanded playlist is currently playing, replace it
                    updateServicePlaylist(playlist);

                    // Update the list adapter
                    updateListAdapter();

                    // Reload the player if it had this playlist
                    if (needsReload) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The refresh animation ends whether or not a playlist arrived.
                stopRefreshAnimation();
            }

            // Error loading, saving or expanding
            else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                // Error broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING changes the
                // UI, by stopping the refresh animation.
                String playlistStatusString = intent.getStringExtra(EXTRA_STATUS);
                if (playlistStatusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Sync the cache status of the current playlist
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs off the main thread and reconciles the cache records of every playlist item with the
     * files on external storage and with the player state. The Boolean result tells onPostExecute
     * whether to redraw the list; onStop cancels the task, and the loops check isCancelled before
     * each item.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by whoever creates the task, before execute; the task reads the activity's fields
         * directly.
         */
        Radio86842 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Only a finished, uncancelled task with changes redraws the list.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService currentService = activity.audioService;
            if ((list != null) && (activity.audioCacheService != null)) {

                String storageState = Environment.getExternalStorageState();
                // Read-only storage also counts, because only the existence of files is checked.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();

                // Get the playing track
                if (currentService != null) {
                    // When the service holds this playlist, its current item marks the playing
                    // row; otherwise AudioItem.empty() is what isSameAs compares against.
                    boolean isPlaylistPlaying = list.isSamePlaylist(currentService.getPlaylist());
                    AudioItem playingItem = isPlaylistPlaying
                            ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {

                                // External status?
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached is unmarked when its file is missing or
                                // storage is unavailable.
                                if (cacheItem.cached) {
                                    File file = (externalStorageAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) ?
                                            new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName)) : null;
                                    boolean hasFile = (file != null) && file.exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record becomes cached when its file exists and
                                    // goes back to NONE otherwise; either way the list changes.
                                    File file = (externalStorageAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) ?
                                            new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName)) : null;
                                    boolean hasFile = (file != null) && file.exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download allowed, QUEUED records are queued again if
                                // the item is downloadable and not a live stream.
                                if (autoDownloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    // Queue the interrupted download again
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlaylistPlaying || !isPlaying)) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the one playing is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Sync the playing item status
                            if (isPlaylistPlaying && isPlaying) {
                                // The playing item gets STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused.
                                if (currentService.isPlaying()) {
                                    boolean streaming = currentService.isStreaming();
                                    activity.audioCacheService.setItemStatus(uri, streaming
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                // No audio service
                } else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int count = list.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Has item?
                            if (activity.audioCacheService.hasItem(uri)) {

                                // External status?
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    File file = (externalStorageAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) ?
                                            new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName)) : null;
                                    boolean hasFile = (file != null) && file.exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File file = (externalStorageAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) ?
                                            new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName)) : null;
                                    boolean hasFile = (file != null) && file.exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (list != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Has this stream not failed to deliver its info page before?
     */
    private boolean isNewTrackInfoHtml(String uri) {
        // Only the most recent failed uri is remembered, so a new failure replaces the old one; a
        // null uri never counts as new.
        return (uri != null)
                && !uri.equals(lastBadTrackInfoHtml);
    }

    /**
     * Stop the refresh animation of expandable playlists
     */
    private void stopRefreshAnimation() {

        // Stop
        if (refreshMenuItem != null) {
            // Collapsing the action view ends the animation; the deferred flag is cleared either
            // way so a later menu creation does not restart it.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Reset
        startProgressWhenReady = false;
    }

    /**
     * Start the refresh animation of expandable playlists
     */
    private void startRefreshAnimation() {

        // Start if possible, otherwise start once the menu is ready
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the animation; without the menu the
            // request waits in startProgressWhenReady for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Synchronize the player UI
     */
    private void syncPlayerUi() {
        // Does nothing unless the service holds this playlist. Sets the title only when
        // trackTitleView is null, shows the position (0:00 for -1 or no track), restarts the
        // one-second updater while playing, and sets the play and pause buttons.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {

                // Set the title
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the current time
                int currentTime = audioService.getPosition();
                String currentTimeText = (currentTime != -1) ?
                        TimeFormatter.format(currentTime) : "0:00";
                setCurrentTime(currentTimeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps a single updater loop pending even when this runs
                        // several times.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the visibility of the play and pause icons
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Show pause while this playlist is playing, play otherwise
        boolean isCurrentPlaylist = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The pause button shows only while this playlist is playing, and exactly one of the
            // two buttons is visible.
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Save the expanded playlist
     */
    private void savePlaylist() {

        // Start the save intent
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
                null, this, Radio86842_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Radio86842_playlist.json");
        // The playlist goes to the manager through the static setter before the save request is
        // sent.
        Radio86842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
