/*
 * Drives a radio track-list screen: the playlist is built at once from string-array resources or
 * loaded and expanded by Radio193862_PlaylistManager, tracks play through a bound AudioService,
 * and a bound AudioCacheService keeps download records. onCreate picks the playlist source;
 * onStart binds both services and registers local receivers; onServiceConnected hands the playlist
 * over and may auto-play; onStop saves, unbinds and unregisters. Receivers update the title, time
 * and play/pause controls. Row menus lead to share, track info (a status dialog whose
 * onPrepareDialog starts an async fetch into the trackInfo fields) and a ringtone path chaining
 * write-settings and storage permission requests.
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
 * The activity is its own click listener for the play, pause and stop buttons and its own
 * track-click and track-menu listener, so the AudioListAdapter built in refreshTrackList calls
 * back into onTrackClick and onCreateTrackMenu for each row.
 */
public class Radio193862
        extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id while the item id
     * carries the playlist position of the row. The ringtone, notification and alarm groups reuse
     * the values 1, 2 and 3, which also serve as the ringtone type codes and permission request
     * codes in the permission chain.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_FILE = 11;
    private static final int MENU_GROUP_QUEUE_FILE = 12;
    private static final int MENU_GROUP_UNQUEUE_FILE = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_FILE = 15;
    private static final int MENU_GROUP_PAUSE_FILE = 16;
    private static final int MENU_GROUP_STOP_FILE = 17;
    private static final int MENU_GROUP_RESET_FILE = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;
    /**
     * Ids for the activity's managed dialogs: DIALOG_TRACK_INFO is the filled-in info sheet,
     * DIALOG_TRACK_INFO_STATUS the indeterminate spinner shown while metadata is fetched.
     * onCreateDialog builds them and onPrepareDialog fills or starts work for them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_STATUS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it. Its value
     * differs from 1, 2 and 3, which are used as runtime-permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; passed as the maximum age of the saved
     * playlist file when loading it.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track-info dialog,
     * its fetch, the refresh spinner and the title survive recreation.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static boolean enabled = true;
    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable asks it about
     * the parent screen.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared against the no_track placeholder.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every playback
     * path checks it for null because the binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the moment onStart asks to bind the cache service until onStop unbinds it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records, started on each cache connection and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated once for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. fillTrackInfo or MetadataListener writes them,
     * onPrepareDialog shows them, and they are saved and restored so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null while the status dialog is up. It is saved
     * in the bundle, and a restored value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Task fetching the info for pendingItem; cancelled when the status dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask2 pendingTask;
    /**
     * Stream URL of the last info fetch that failed with an HTTP or bad-HTML error; isNewTrackInfo
     * skips a second fetch for it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource track list needs expanding by the playlist manager; decides between
     * loading through the manager and building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playback at index 0 once both the playlist and the service are ready;
     * onServiceConnected or refreshTrackList consumes it.
     */
    private boolean pendingAutoPlay;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, non-null only while needRefresh keeps it in the menu.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh entry; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; onPrepareDialog fills the view only when it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It may be replaced by the service's own instance when both hold
     * the same playlist, or by the manager's result after a load or expansion.
     */
    private Playlist playlist;
    private TrackInfoTask syncTask;
    /**
     * Looked up lazily; when null the progress updates show only the time text.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set. onCreate replaces it with the app name resource id.
     */
    int appNameResId = -1;
    /**
     * A ringtone request waiting on permission dialogs or the settings screen: the type code (1, 2
     * or 3) and the playlist position. -1 in either means nothing is pending; every ending of the
     * chain resets both.
     */
    private int permissionType = -1;
    private int permissionTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Tint colours used until applyThemeColors replaces them with theme or swatch colours.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart and
     * playTrackAt do not bind twice; onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the row context menu. Nothing in this class changes them, so only the
     * share and track-info entries are offered as the code stands.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: whether the next blink tick shows or hides the time text.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current call returns.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected or refreshTrackList finds both playlist and service ready uses it and
     * resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Connection to AudioService: stores the service, refreshes the controls, and reconciles the
     * service's playlist with the one shown here before any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its binder hands out the service object directly.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands the service out through a reference that can yield null, so each
            // later step checks audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff, so the controls reflect what the service was doing
            // when bound.
            Radio193862.this.syncPlaybackUi();
            if (audioService != null) {
                // A paused playback of this playlist restarts the time blink, which onStop had
                // stopped.
                if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Three cases: an empty service gets this playlist; a service already playing the same
            // playlist lends its live instance to the screen; a service playing some other
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                // Check whether the audio service's current playlist is the one shown here.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // The audio service is not playing anything, so we'll set the playlist in it.
                    audioService.setPlaylist(playlist);
                    // The value 3 is written at every handoff in this class and sent as the
                    // PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // The audio service is playing something from the same playlist,
                    // so we'll just grab a reference to it
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Rebinding the adapter to the service's instance makes the rows show the
                    // current index and state the service changes.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the intent wins over the generic auto-play request; both
                // are cleared so auto-play happens at most once.
                if (autoPlayIndex >= 0) {
                    Radio193862.this.playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    Radio193862.this.playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: once bound, it points the service at its data files and
     * starts a CacheSyncTask to reconcile cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio193862_cache.dat");
            // owner must be set before execute because doInBackground reads the playlist and
            // services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio193862.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            syncTask = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible, so while the blinker runs the
     * time flashes; it is started on pause and stopped on prepare, play, stop and onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Shows the playback position once a second. It reposts itself only while the service reports
     * playing, so the chain ends by itself on pause or stop; syncPlaybackUi removes pending posts
     * before starting a new chain.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // SeekBar is showing. Get the player's position and show both it and the
                    // time as text.
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    // SeekBar is not showing, so just show the time as text.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, then artist, album and year in parentheses when
     * present, then the URI for remote tracks. Example: title "Song", no artist, album "Live",
     * year "1999", remote URI "u" gives "Song (Live, 1999) u". With no title the URI alone is
     * used; with neither, the result is empty.
     */
    private String describeTrack(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, and the details
                // are comma-separated without a leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Remote tracks also get their address so the recipient can open the stream; the
                // space is needed only when text precedes it.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                text = title;
            } else {
                if (track.uri != null && track.uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format; an empty string is returned
        // unwrapped so callers can substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /******************
     * Ringtone Methods
     ******************/

    private void ensureStoragePermission(int ringtoneType, int trackIndex) {
        // The pending request is recorded first because the rationale dialog and the permission
        // result arrive later and need the type and track.
        permissionType = ringtoneType;
        permissionTrack = trackIndex;
        // Without the storage permission, either a rationale dialog is shown first or the request
        // goes straight out. The request code is the ringtone type code, which
        // onRequestPermissionsResult maps back to a RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field, not the parameter, supplies the request code
                                        // because the click happens later; the two hold the same
                                        // value unless another request replaced it.
                                        ActivityCompat.requestPermissions(Radio193862.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button drops the pending request.
                                        permissionType = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With the permission already held, the type code maps directly: 1 ringtone, 2
            // notification, 3 alarm. Any other code does nothing, and the pending request is
            // cleared either way.
            switch (ringtoneType) {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionType = -1;
            permissionTrack = -1;
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the playlist manager service to load the saved playlist file, limited by the given
        // maximum age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.action.LOAD",
                null, this,
                Radio193862_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193862_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Clearing the pending state first means a later onSaveInstanceState no longer records a
        // fetch in progress.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // The dialog work is posted to the UI handler because this is reached from fetch
            // listeners and error paths as well as UI code.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner dialog is removed before the info dialog is shown, then the
                    // fields are filled and the scroll reset so the new dialog opens at the top.
                    removeDialog(DIALOG_TRACK_INFO_STATUS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to both the screen's playlist and the service's, which can be
     * different objects, then persists it under PLAYLIST_MODE where getShuffleMode reads it first.
     * commit writes synchronously. Menu callers pass null to skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences pm = getAudioPreferences();
        if (pm != null) {
            SharedPreferences.Editor e = pm.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service, the local playlist and the
     * REPEAT_MODE preference are updated, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences pm = getAudioPreferences();
        if (pm != null) {
            SharedPreferences.Editor e = pm.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        // Fills the dialog fields for a stream. Only real metadata, not the shared empty instance,
        // produces the server block.
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
            String newline = System.getProperty("line.separator");
            // A known song title goes below the station title after a blank line: "Station",
            // newline, newline, "Song".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            // The server block has five lines: status, current and unique listeners, peak,
            // maximum, and bitrate; only the last lacks a trailing newline.
            String status = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline;
            String listeners = getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners) + newline;
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + newline;
            String maxListeners = getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + newline;
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            shoutcastText = status + listeners + peakListeners + maxListeners + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons; it tells them apart by the button id it
        // receives.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message)
                .setPositiveButton(R.string.ok_button, clickListener)
                .setNegativeButton(R.string.cancel_button, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setPlayControlsVisible(boolean playOrPause) {
        // Pause is shown only when the caller reports playing and the service holds this screen's
        // playlist; otherwise play is shown. The two buttons are always toggled opposite to each
        // other.
        boolean playing = playOrPause && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                // The early return skips the line that would hide pause again.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // False when the cache service is not bound or the path is empty; otherwise the cache
        // service maps the name to a file path and the file must exist.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private boolean isNewTrackInfo(String url) {
        // A null URL counts as not new. While lastBadHtml is null any non-null URL is new.
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestSettingsPermission(int permissionId, int trackIndex) {
        // On Android 6 and later, writing system settings needs the user to grant it on a system
        // screen. Accepting opens that screen for this package with REQUEST_CODE_WRITE_SETTINGS,
        // and onActivityResult continues the chain to the storage permission.
        permissionType = permissionId;
        permissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                });
    }

    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping its place in what it is
        // playing. Callers set the playlist field to loadedPlaylist first, so the matches test
        // compares the service's list with the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Playlists that do not match exactly are checked by identity; a service playing a
                // different playlist keeps it and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    // They only "sort of" match, so the loaded playlist must take over the service's position.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item
                    // actually playing; otherwise the item is looked up in the loaded list by
                    // item, then by URI. Example: the playing item moved from 4 to 6 in the new
                    // list, so 6 becomes current.
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        // Try to find the item near where it used to be
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePlaylistIndex = loadedPlaylist.indexOf(item);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The loaded list takes the service's playback state so row rendering matches what
                // is playing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /*******************
     * Display Methods
     ******************/

    private void applyThemeColors(int primaryAccent) {
        // -1 means derive the primary colour from the toolbar theme; if that theme attribute does
        // not resolve, primaryColor keeps its previous value.
        if (primaryAccent == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryAccent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
                primaryColor = primaryAccent;
            }
        } else {
            primaryColor = primaryAccent;
        }
        // The secondary colour falls back to the primary one unless the toolbar theme yields an
        // accent colour.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), primaryColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces the icon's colours with the tint while keeping its shape.
        if (playBtn != null) {
            playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView v = (TextView) findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(primaryColor);
        }
        v = (TextView) findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(primaryColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startRingtoneService(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type; each failure shows its own toast and stops.
        // On success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
        // type, and its result broadcasts reach SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A live stream can't be used as a ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the phone ringtone needs it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // If there is no telephony, don't set the ringtone
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Start the ringtone service
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", track);
                    i.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop leaves timeView in place.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /******************
     * Playing Methods
     ******************/

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The local cursor moves first so the adapter and the service see the chosen index.
            playlist.setCurrentIndex(index);
        }
        // The adapter supplies the item, so recyclerView must already exist; onCreate sets it.
        // Without an item or a service nothing is played.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play request carries the index as an extra, and the service is started so it
            // outlives this screen's binding.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing titleView makes syncPlaybackUi look the view up again and write the new
            // now-playing text, which it only does when titleView is null.
            titleView = null;
            // When not yet bound, the same intent is used to bind; onServiceConnected then
            // refreshes the controls, so the return skips the immediate sync.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view cannot be found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private String ringtoneTypeName(int type) {
        // Maps RingtoneManager types to display names for the error toasts. Any other type throws,
        // and every caller passes one of these three constants.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Yields "radio_event"; the callers shown discard the result.
        return "Radio".toLowerCase() + "_event";
    }

    /******************
     * Playlist Methods
     ******************/

    private void refreshPlaylistFromManager() {
        // Rebuilds the playlist by expanding the resource arrays. An empty descriptor with the
        // same path, source and id used in onCreate is placed in the manager first, then the
        // EXPAND request lists the array ids and asks the manager to save afterwards. The spinner
        // runs until PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio193862_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio193862/radio_playlist_378077_396765_193862";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The repeat mode is reset to OFF while the shuffle mode follows the saved preference.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio193862_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio193862_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio193862_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio193862_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio193862_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193862_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void refreshTrackList() {
        // Nothing can be shown before onCreate creates the recycler view.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both row listeners; later calls
        // just point the adapter at the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio193862));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row that savePlaybackState stored, defaulting to the top.
        SharedPreferences pm = getPreferences(MODE_PRIVATE);
        if (pm != null) {
            int index = pm.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play needs both the playlist and the service. It starts only when the service is
        // stopped, or paused on a different playlist, so a running playback of this list is not
        // restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    Radio193862.this.playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no auto-play requested the method returns here and leaves the flags as they
                // are.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    Radio193862.this.playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A preferences file separate from the activity's own getPreferences file; it holds
        // PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode is taken from the saved preference first, then the local playlist, then the
        // service, then SEQUENTIAL. valueOf throws on text that is not an enum name; only
        // setPlaylistMode writes this key, using mode.name().
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode curMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (curMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            curMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return curMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row, or row 0 when none is fully visible, is stored as
            // listIndex for refreshTrackList to scroll back to.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences pm = getPreferences(MODE_PRIVATE);
            if (pm != null) {
                SharedPreferences.Editor e = pm.edit();
                if (e != null) {
                    e.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state and current index are stored only when a playlist
                        // exists; the list position is stored regardless.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds this screen's playlist, whether it is playing, paused or
        // stopped.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6 there is no runtime grant for writing settings, so it is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing telephony manager is treated as having telephony; only a phone type of NONE
        // counts as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner() {
        // Without the menu item yet, the spinner is deferred: refreshSpinning stays true and
        // onCreateOptionsMenu starts it.
        boolean spinLater;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            spinLater = false;
        } else {
            spinLater = true;
        }
        refreshSpinning = spinLater;
    }

    private void hideRefreshSpinner() {
        // Also clears any deferred spinner request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void syncPlaybackUi() {
        // Updates only when the service holds this playlist. The title is written only when
        // titleView is null, which happens after playTrackAt or onStop, so live title updates come
        // from NOW_PLAYING_TEXT broadcasts instead.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing pending posts before posting keeps a single ticker chain running.
                    timeView.removeCallbacks(progressTicker);
                    timeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // The play/pause pair follows the service's actual playing state.
            setPlayControlsVisible(audioService.isPlaying());
        }
    }

    private void savePlaylistToFile() {
        // The manager saves whatever playlist is its current one, so it is set just before the
        // SAVE request.
        Intent i = new Intent("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.action.SAVE",
                null, this, Radio193862_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193862_playlist.json");
        Radio193862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index means no valid row and is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio",
                "Play",
                "Radio193862");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The item id of each entry is the row position, which onContextItemSelected reads back;
        // an invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs telephony, matching the check in
            // startRingtoneService.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio193862_activity_title);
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
        Resources res = getResources();

        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, the grant is checked again rather than trusting the result
        // code. A granted request with a pending type and track moves on to the storage
        // permission.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionTrack != -1) {
                    // Settings permission has been granted. Now make sure we have the file IO permission.
                    ensureStoragePermission(permissionType, permissionTrack);
                }
            } else {
                // User did not grant settings permission, so we can't proceed.
                permissionType = -1;
                permissionTrack = -1;
            }
        }
        // Other request codes are left to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play sends the current index, or 0 without a playlist, and re-hands the playlist so
            // the service plays this screen's list. Pause and stop only send actions to a known
            // service.
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent i = new Intent(audioService.getPlayAction(), null, Radio193862.this, audioService.getClass());
                        i.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        startService(i);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio",
                                "Play",
                                "Radio193862");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Radio193862.this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Radio193862.this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service holds this playlist, previous and next go to the service;
                    // otherwise only the local cursor moves and the rows redraw.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Radio193862.this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio193862.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, Radio193862.this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio193862.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles shuffle between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getShuffleMode.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode
                    // counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateTrackMenu; -1 marks an entry that is
        // not tied to a row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // Ringtone-type entries need write-settings access first; when it is missing the
                // settings request runs and later chains to the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SHARE_TRACK:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        // describeTrack wraps a non-empty text in the listening_to string. The
                        // app-name fallback below applies only if that result is empty.
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = describeTrack(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // The result of isLiveStream is not used here; onPrepareDialog decides how
                        // to fetch once the status dialog is shown for pendingItem.
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_TRACK_INFO_STATUS);
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD_FILE: {
                if (playlist != null) {
                    AudioItem downloadTrack = playlist.getItem(position);
                    // Only downloadable, non-stream items are downloaded.
                    if (downloadTrack != null && downloadTrack.isDownloadable() && !downloadTrack.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator so it is not
                        // merged with an earlier one of equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadTrack.title;
                        // The cache service receives a PendingIntent that would start
                        // AudioService's PLAY action for this position, with the playlist id, the
                        // manager's action prefix, the title and a PendingIntent for reloading the
                        // saved playlist.
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio193862_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio193862_PlaylistManager.loadIntent(this, "Radio193862_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD request
                        // is started with the same autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadTrack.uri, false, true, autoPlayIntent);
                        } else {
                            Intent i = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", downloadTrack.uri);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio",
                                "Play",
                                "Radio193862");
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_QUEUE_FILE: {
                if (playlist != null) {
                    AudioItem queuedTrack = playlist.getItem(position);
                    if (queuedTrack != null && queuedTrack.isDownloadable() && !queuedTrack.type.isLiveStream()) {
                        // Queueing uses the bound service when available, else a DOWNLOAD request
                        // with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(queuedTrack.uri);
                            return true;
                        }
                        Intent i = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", queuedTrack.uri);
                        i.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(i);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_UNQUEUE_FILE: {
                // Cancelling a download needs the bound cache service; otherwise the case breaks
                // out.
                if (playlist != null && audioCacheService != null) {
                    AudioItem unqueuedTrack = playlist.getItem(position);
                    if (unqueuedTrack != null) {
                        audioCacheService.cancelDownload(unqueuedTrack.uri);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_FILE:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Play",
                        "Radio193862");
                return true;
            case MENU_GROUP_PAUSE_FILE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this row is the current item of the playlist
                    // the service holds.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, Radio193862.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_STOP_FILE: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null, Radio193862.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_RESET_FILE: {
                boolean modified = false;
                if (audioService != null && playlist != null) {
                    // For the playing row the player is released before its stored progress is
                    // reset to 0; other rows only have their progress reset. Rows redraw when
                    // anything changed.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE_FILE: {
                if (playlist != null) {
                    AudioItem downloadedTrack = playlist.getItem(position);
                    if (downloadedTrack != null) {
                        // Deletes the cached file through the bound service, or with a DELETE
                        // request when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(downloadedTrack.uri);
                            return true;
                        } else {
                            Intent i = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                    null, Radio193862.this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", downloadedTrack.uri);
                            startService(i);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out, such as disabled features or failed checks, still report the item
        // as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio193862_activity_title);
        // Inflates the radio control bar into the stub; NO_ID keeps the inflated view from taking
        // the stub's id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        // The recycler view must be set up before refreshTrackList can attach an adapter below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio193862.this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean showTrackInfoImmediately = false;
        // Restores the track-info state and title. A restored pendingItem means a fetch was
        // running, which affects the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                showTrackInfoImmediately = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // AutoPlayTrack picks a track to play once the service and playlist are ready.
        Intent i = getIntent();
        if (i != null) {
            autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent. A fresh start
        // still computes whether the list is expandable, and an ongoing expansion shows the
        // spinner.
        if (Radio193862_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The activity is being created afresh, but the PlaylistManager is running
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio193862_track_types,
                        R.array.Radio193862_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio193862_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio193862_track_types,
                    R.array.Radio193862_track_files);
            // An expandable list is loaded from its saved file and waits for a broadcast;
            // otherwise the playlist is built from the resource arrays right away.
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is used while the track-info dialog is showing or its fetch was
                // pending, otherwise one day.
                loadPlaylist((showingTrackInfo || showTrackInfoImmediately ? 0L : ONE_DAY));
            } else {
                Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
                listBuilder.path = "Radio193862/radio_playlist_378077_396765_193862";
                listBuilder = listBuilder.fromResources(
                        this,
                        R.array.Radio193862_track_files,
                        R.array.Radio193862_track_titles,
                        R.array.Radio193862_track_descriptions,
                        R.array.Radio193862_track_types);
                listBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                listBuilder.shuffleMode = getShuffleMode();
                listBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, matching the id given in
                // refreshPlaylistFromManager.
                listBuilder.id = this.getClass().getName();
                playlist = listBuilder.build();
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState need it later; both OK and cancel clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_STATUS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and drops the pending item, so
                // a late result does not open the info dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Radio193862.this.removeDialog(DIALOG_TRACK_INFO_STATUS);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry is always shown as an action when enabled, otherwise removed.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists; a deferred spinner request is
        // honoured here now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch so it does not try to show dialogs after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position and playback state are saved before the playlist is rebuilt.
                savePlaybackState();
                refreshPlaylistFromManager();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Refresh",
                        "Radio193862");
                Analytics.trackEvent("Radio",
                        "Refresh",
                        null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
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
            case R.id.share: {
                String currentTrackName = "";
                // The service's now-playing text is used unless it is the no_track placeholder;
                // remote tracks add their URI. Without a track in the service, the playlist's
                // current item is described instead, with the app name as the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        currentTrackName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (currentTrackName.length() > 0) {
                            currentTrackName += " ";
                        }
                        currentTrackName += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrackName = describeTrack(playlist.getCurrentItem());
                }
                if (currentTrackName.length() == 0) {
                    currentTrackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrackName);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio193862.this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position current for the next refreshTrackList.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info view only while showingTrackInfo is set. Each section's heading, rule and
        // text are shown together when its text is non-empty and hidden together otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Scrolling is posted so it runs after the dialog lays out its new
                            // text; trackInfoScrollY holds the restored offset or 0.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Radio193862.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_STATUS) {
            // The status dialog starts a fetch for pendingItem. Live streams use StreamInfoTask
            // unless their URL failed before, in which case the dialog opens at once with empty
            // stream info.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener(item);
                        StreamInfoTask sit = new StreamInfoTask(listener);
                        pendingTask = sit;
                        sit.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }
                pendingItem = item;
                // Non-stream items go through MetadataListener: assets are read from a file
                // descriptor, others by RemoteInfoTask.
                MetadataListener mdl = new MetadataListener(item);
                if (item.isAsset()) {
                    MetadataLoadTask plt = new MetadataLoadTask(mdl);
                    pendingTask = plt;
                    try {
                        String url = item.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder. Example: folder "radio"
                        // and uri "a.mp3" open "radio/a.mp3".
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            url = playlistFolder + "/" + url;
                        }
                        plt.execute(new AssetFileDescriptor[]{Radio193862.this.getAssets().openFd(url)});
                    } catch (IOException ie) {
                        // If the asset cannot be opened, the fetch is dropped and
                        // ShowErrorRunnable opens the dialog with empty stream info.
                        ie.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new ShowErrorRunnable(item));
                        }
                    }
                } else {
                    RemoteInfoTask rit = new RemoteInfoTask(mdl);
                    pendingTask = rit;
                    rit.execute(new String[]{item.uri});
                }
            } else {
                // A missing item closes the spinner with an error toast and records the failure.
                if (uiHandler != null) {
                    uiHandler.post(new NullItemRunnable());
                }
                Analytics.trackEvent("Radio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone type codes passed to requestPermissions, so
        // each maps back to a RingtoneManager type; the track comes from permissionTrack. The
        // pending request is cleared on every outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionType = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart: an expansion finished in the background is
        // refreshed from the manager, and a saved playlist is reloaded with a one-day max age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio193862_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromManager();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /***************
     * State Methods
     ***************/

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate can tell a fetch was in progress.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise the last known offset
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens only when neither bound nor binding, matching the flags cleared in
        // onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set before binding so a second onStart before the connection does not bind
        // again.
        if (!cacheBound) {
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside this
        // process; each is created once and released in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once if the service was already connected.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen is hidden, unless the manager is busy
        // saving or expanding.
        if (playlistExpandable && !Radio193862_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also while a bind is in progress drops the pending connection.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The progress ticker and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (timeView != null) {
            timeView.removeCallbacks(progressTicker);
            timeView.setVisibility(View.VISIBLE);
        }
        if (blinker != null) {
            blinker.stop();
        }
        // Cleared so the next syncPlaybackUi looks the views up and rewrites the title.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        // -1 means the swatch gave no vibrant colour, so the control bar keeps its background; the
        // primary colour is applied either way.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the outcome of SetRingtoneService; both the success and the error broadcast are
     * recognised but lead to no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone has been set
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
                // There was an error setting the ringtone
            }
        }
    }

    /**
     * Handles the playlist manager's results: loaded or expanded lists replace the screen's
     * playlist, a failed load falls back to expanding from resources, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new list goes to the service only
                // if the service had none or held the old one. getShuffleMode also runs before the
                // swap, so its fallback uses the old playlist.
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist mgrPlaylist = Radio193862_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    // Loaded lists always start with repeat OFF and the effective shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Radio193862.this.refreshTrackList();
                    // The loaded list is written back to the file, and if the service is paused on
                    // it the time blink resumes.
                    savePlaylistToFile();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the playlist is built by expanding the resource
                // arrays.
                refreshPlaylistFromManager();
                return;
            }
            if ("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, without saving, since the expansion
                // request already asked the manager to save; the spinner stops afterwards.
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist mgrPlaylist = Radio193862_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Radio193862.this.refreshTrackList();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            if ("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved
            } else if ("com.mivorio.dev396765.app378077.Radio193862.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text must be a PlaylistStatus name or valueOf throws. Only expansion
                // errors stop the spinner so the user can retry.
                String sStatus = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Let the user retry the playlist refresh
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                // The state of the AudioService has changed
                String sState = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    // Preparing shows the pause button, the new title and a steady 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play and stops the blink.
                        if (seekBar == null) {
                            seekBar = (SeekBar) (findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayControlsVisible(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title unless it already says there is no track
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing restarts the ticker through syncPlaybackUi and stops the blink.
                        syncPlaybackUi();
                        setPlayControlsVisible(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and makes the time blink.
                        setPlayControlsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play state marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek position updates are applied directly; the ticker overwrites them on
                    // its next tick.
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, incoming text blanks
                // a title that is not the placeholder, so a stopped screen does not keep showing a
                // track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
                // The track has changed - nothing to update here
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a message-less error changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /******************
     * Cache Methods
     ******************/

    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read from the background thread; set before
         * execute.
         */
        Radio193862 owner;

        /**
         * Reconciles cache records with the files and the service. A record stays cached only with
         * readable storage and its file present; DOWNLOADED records become cached or reset to
         * NONE. With a service, queued items are re-queued when downloads are allowed, and the
         * current item's record takes its playing, streaming or paused state. Returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            Playlist list = owner.playlist;
            AudioService currentService = owner.audioService;
            if (list != null && owner.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still lets cached files be read, so it counts as available.
                boolean allowUncache = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean isCurrentPlaylist = list.isSamePlaylist(currentService.getPlaylist());
                    // When the service holds another playlist, an empty item is used for the
                    // comparisons against the service's current item.
                    AudioItem item = isCurrentPlaylist
                            ? currentService.getCurrentItem()
                            : AudioItem.empty();
                    int size = list.size();
                    // The loop checks for cancellation on each item, so the cancel in onStop stops
                    // it between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = list.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            boolean matches = playlistItem.isSameAs(item);
                            if (owner.audioCacheService.hasItem(itemUrl)) {
                                CacheItem ci = owner.audioCacheService.getCacheItem(itemUrl);
                                if (ci.cached) {
                                    // A cached record stays cached only with readable storage
                                    // and its file present.
                                    if (!(allowUncache && owner.isCachedFileAvailable(ci.fileName))) {
                                        owner.audioCacheService.setItemCached(itemUrl, false);
                                        modified = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowUncache && owner.isCachedFileAvailable(ci.fileName)) {
                                        owner.audioCacheService.setItemCached(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !matches)) {
                                    // Items that are no longer playing are marked as stopped
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            if (isCurrentPlaylist && matches) {
                                if (currentService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(itemUrl, currentService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (currentService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // AudioService isn't running, so there can be nothing queued, nothing playing and
                    // nothing selected.
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = list.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            if (owner.audioCacheService.hasItem(itemUrl)) {
                                CacheItem ci = owner.audioCacheService.getCacheItem(itemUrl);
                                if (ci.cached) {
                                    if (allowUncache && owner.isCachedFileAvailable(ci.fileName)) {
                                        // The item is already marked as cached
                                        continue;
                                    }
                                    owner.audioCacheService.setItemCached(itemUrl, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowUncache && owner.isCachedFileAvailable(ci.fileName)) {
                                        owner.audioCacheService.setItemCached(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The Boolean result goes to onPostExecute on the UI thread.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // Rows are redrawn only for a completed, uncancelled pass that changed something.
            if (!isCancelled() && modified && owner.recyclerView != null) {
                // Update the displayed contents
                RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /******************
     * Stream Info Code
     ******************/

    private class NullItemRunnable implements Runnable {
        /**
         * Closes the spinner and reports that no item was available.
         */
        @Override
        public void run() {
            removeDialog(DIALOG_TRACK_INFO_STATUS);
            Toast.makeText(getApplicationContext(),
                    R.string.error_couldnt_get_url,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives stream info for one item: a result, or the empty info when null, opens the info
     * dialog.
     */
    private class TrackInfoListener implements StreamInfoTask.LoadListener {
        private final AudioItem item;

        TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onLoaded(TrackMetadata2 result) {
            showTrackInfo(item, result != null ? result : TrackMetadata2.getEmptyStreamInfo());
        }

        @Override
        public void onError(String url, int code) {
            // Only HTTP and bad-HTML failures are remembered, so other errors still allow a new
            // fetch of the same URL.
            if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                lastBadHtml = url;
            }
        }
    }

    private class MetadataListener implements MetadataCallback {
        private final AudioItem item;

        MetadataListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Fills the dialog from file metadata: missing metadata leaves artist, album and year
         * empty so their sections hide, and the stream block is empty. The pending state is
         * cleared and the spinner removed before the info dialog opens.
         */
        @Override
        public void onMetadata(TrackMetadata md) {
            pendingTask = null;
            pendingItem = null;
            removeDialog(DIALOG_TRACK_INFO_STATUS);
            trackInfoTitle = item.title;
            trackInfoArtist = md != null ? md.artist : "";
            trackInfoAlbum = md != null ? md.album : "";
            trackInfoYear = md != null ? md.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    private class ShowErrorRunnable implements Runnable {
        private final AudioItem item;

        ShowErrorRunnable(AudioItem item) {
            this.item = item;
        }

        /**
         * Skipped once the activity is finishing, since it would open a dialog on a closing
         * screen; otherwise the item is shown with empty stream info.
         */
        @Override
        public void run() {
            if (!isFinishing()) {
                showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
            }
        }
    }
}
