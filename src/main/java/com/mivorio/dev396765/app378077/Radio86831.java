/*
 * Runs a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView
 * through AudioListAdapter, and sends play, pause, stop, previous and next requests to
 * AudioService as intents once that service is bound. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes each of
 * these, so the playback UI follows service broadcasts only between those two calls. An expandable
 * playlist is loaded or expanded by Radio86831_PlaylistManager, and PlaylistManagerReceiver takes
 * the result from the manager's static current playlist and hands it to the list and the service.
 * Context-menu actions set sounds after a write-settings and storage permission chain, share text,
 * open track-info dialogs filled by background tasks, and manage cached downloads, while
 * onSaveInstanceState and onCreate carry the dialog and refresh state across recreation.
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * track-menu listener, so taps and long presses on rows call back into onTrackClick,
 * onCreateTrackMenu and then onContextItemSelected.
 */
public class Radio86831 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Name of the shared-preferences file returned by getPrefs; it holds the shuffle and repeat
     * mode names written by setShuffleMode and setRepeatMode, and currentShuffleMode reads the
     * shuffle one back.
     */
    private static final String prefsName = "com.mivorio.dev396765.app378077.AudioActivity";
    private static final String prefsShuffleMode = "PLAYLIST_MODE";
    private static final String prefsRepeatMode = "REPEAT_MODE";

    /**
     * These three keys go into the activity's own getPreferences file, not the prefsName file;
     * savePosition writes all three, and refreshListAdapter reads only the list index back to
     * restore the scroll position.
     */
    private static final String prefsListIndex = "listIndex";
    private static final String prefsPlayerState = "playerState";
    private static final String prefsCurrentTrack = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a value saved under
     * one key is only found under the same key, so both sides must keep using these constants.
     */
    private static final String stateTrackInfoTitle = "TrackInfoTitle";
    private static final String stateTrackInfoAlbum = "TrackInfoAlbum";
    private static final String stateTrackInfoArtist = "TrackInfoArtist";
    private static final String stateTrackInfoYear = "TrackInfoYear";
    private static final String stateTrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String stateTrackInfoDescription = "TrackInfoDescription";
    private static final String stateStartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String stateNeedRefreshAction = "NeedRefreshAction";
    private static final String statePlaylistIsExpandable = "PlaylistIsExpandable";
    /**
     * Key under which trackInfoItem, the item whose info is being fetched, is stored as a
     * Parcelable; finding it on restore makes onCreate treat a fetch as in progress.
     */
    private static final String stateGettingTrackInfo = "GettingTrackInfo";
    private static final String stateShowingTrackInfo = "ShowingTrackInfo";
    private static final String stateLastBad7Html = "LastBad7Html";
    private static final String stateTrackInfoScrollY = "TrackInfoScrollY";
    private static final String stateStatusText = "StatusText";

    /**
     * Request codes shared by requestStoragePermission, the permission result callback and
     * pendingPermissionRequest; each maps to one RingtoneManager sound type when the permission is
     * granted.
     */
    private static final int RINGTONE_CODE = 1;
    private static final int NOTIFICATION_CODE = 2;
    private static final int ALARM_CODE = 3;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Each receiver is non-null only between onStart, which creates and registers it, and onStop,
     * which unregisters and clears it; the null checks in onStart keep a receiver from being
     * registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set by audioServiceConnection when the bind completes and cleared in onDestroy; most
     * playback controls and context actions do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service binds; while it is null the cache context actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Text shown by the track-info dialog, set by showTrackInfo or by the metadata callback and
     * saved to the bundle so a recreated dialog shows the same content; a null or empty field
     * hides its row in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info progress dialog 3 is fetching; non-null only while a fetch is pending,
     * and cleared when a result arrives, the fetch is cancelled or the activity is destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask2 infoTask;

    /**
     * URI of the last stream whose info fetch failed with an HTTP or bad-HTML error; isNewBadHtml
     * compares against it so that stream is not fetched again. volatile makes a write from the
     * loader's callback thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; it is cleared after that play attempt.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources call for an expanded playlist; it decides whether onStop saves
     * the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    private boolean retainingInstance;
    private static boolean retainEnabled = true;
    /**
     * Remembers a refresh that began before the options menu existed, so onCreateOptionsMenu can
     * start the progress indicator once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * recreation and so the service receiver can tell whether the title shows the no-track text.
     */
    private String statusText;

    /**
     * -1 until onCreate looks up the app-name resource; the share actions use it for their
     * fallback text.
     */
    int appNameResId = -1;
    private int controlsBackgroundColor;
    /**
     * Tint for the controls; applyToolbarColor overwrites both values, and these literals remain
     * only when the theme gives no toolbar attribute.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;

    // Used when requesting permissions
    private int pendingPermissionRequest = -1;
    /**
     * Both are -1 when no permission request is outstanding; the two request methods set them, and
     * the grant, denial and cancel paths reset them, so the track index survives the trip through
     * the system dialogs.
     */
    private int pendingPermissionTrack = -1;

    private TrackInfoTask cacheTask;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet; onStart binds
     * only when neither flag is set, and onStop unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them; with these initial values only the share entry passes.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on every blink tick; the tick shows the time when it is true and hides it when it is
     * false, then flips it.
     */
    private boolean timeVisible = false;
    /**
     * While playback is paused the time text flashes through this timer. INVISIBLE is used instead
     * of GONE so the hidden text keeps its space and the controls do not shift on each tick.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private Playlist playlist;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation read once in onCreate; -1 means the display could not be read.
     */
    private int initialRotation = -1;

    /**
     * The group id picks the action and the item id carries the track position; id -1 means no
     * track, so the superclass handles it. A case that finds nothing to do breaks out and still
     * returns true at the end, consuming the event, while unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs system write-settings access first: when it is held the flow
            // goes straight to the storage permission step, otherwise the user is sent to the
            // settings screen and onActivityResult resumes the request.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_CODE, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_CODE, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_CODE, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_CODE, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_CODE, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Builds a plain-text send intent for the row's item; an empty listening text
                    // is replaced by the app-name text. A missing playlist or item only shows an
                    // error toast and the event is still consumed.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Stores the item and shows progress dialog 3; onPrepareDialog for that id starts
                // the fetch that reads trackInfoItem and, when it ends, replaces the progress
                // dialog with dialog 2.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a non-live, downloadable track and hands the cache service a PendingIntent
            // that plays it when the download finishes; the play intent names the track index, the
            // playlist id and the manager's action prefix.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator is used because PendingIntents
                        // with equal intents and the same request code are reused with their old
                        // extras, which would keep an earlier track index.
                        int requestCode = IdGenerator.next();
                        Playlist notifyPlaylist = playlist;
                        String itemName = audioItem.title;

                        Intent playIntentBase = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playIntentBase.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                        playIntentBase.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (notifyPlaylist != null) {
                            playIntentBase.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", notifyPlaylist.id);
                        }

                        playIntentBase.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio86831_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            playIntentBase.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", itemName);
                        }

                        // A second PendingIntent, asking the playlist manager to load the saved
                        // playlist file, travels inside the play intent as an extra with its own
                        // fresh request code.
                        Intent load = Radio86831_PlaylistManager.createLoadIntent(this, "Radio86831_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), load, 0);
                        playIntentBase.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        // A null PendingIntent ends the action with an error toast; the event
                        // still counts as handled and no analytics event is sent.
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playIntentBase, 0);
                        if (playIntent != null) {
                            // Without a bound cache service the download is started by intent with
                            // the same URI, auto-play flag and play intent; once bound, the
                            // service method is called directly.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio86831");
                        return true;
                    }
                }
                break;
            // Queues a download without auto-play, by intent when the cache service is not bound
            // and through queueDownload when it is; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the case breaks out and the
            // event is consumed with no effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio86831");
                return true;
            // Pause and stop apply only when the row is the current track of the same playlist the
            // service holds; for any other row the event is consumed and nothing is sent.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Releases the player when the row is the service's current track, and resets the
            // row's cached progress to 0 whenever the cache service is bound; if either happened
            // the list redraws so the row shows its reset state.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean stopService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (stopService) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        stopService = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            stopService = true;
                        }
                    }

                    if (stopService) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row's track, by intent when the cache service is not
            // bound and through deleteCached when it is.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCached(uri);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores saved track-info and refresh state, then either asks
     * the playlist manager to load the saved playlist or builds one from resources, unless the
     * manager is already loading or expanding. The service is bound later in onStart, so no track
     * starts playing here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio86831_activity_title);

        // The controls layout is inflated into the ViewStub at runtime; with NO_ID the inflated
        // root keeps the id from radio_controls instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is still null and then given this activity
        // as click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton  = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton  = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // gettingTrackInfo becomes true when the saved state shows either an open info dialog or a
        // pending fetch; a saved playlist age of 0 is then requested below instead of the usual
        // limit.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(stateShowingTrackInfo);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(stateLastBad7Html);
            trackInfoItem = savedInstanceState.getParcelable(stateGettingTrackInfo);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(stateTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(stateTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(stateTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(stateTrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(stateTrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(stateTrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(stateTrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(stateStatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(stateStartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(stateNeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(statePlaylistIsExpandable);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // An AutoPlayTrack extra of -1 means no auto-play request; a non-negative index is
            // played by refreshListAdapter or onServiceConnected, whichever first finds both the
            // playlist and the service ready.
            pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding no new request is sent; its broadcast
        // will still reach PlaylistManagerReceiver once onStart registers it.
        if (!Radio86831_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86831_track_types, R.array.Radio86831_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms, that is 24 hours, old is requested; the
                // value becomes 0 when track info was open or being fetched.
                long maxAge = 86400000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built at once from the string-array resources, with
                // repeat off and the current shuffle mode, and shown without waiting for the
                // manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86831/radio_playlist_378077_396765_86831";
                builder = builder.fromResources(this, R.array.Radio86831_track_files, R.array.Radio86831_track_titles, R.array.Radio86831_track_descriptions, R.array.Radio86831_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();

                refreshListAdapter();
            }
        } else {
            // Only a fresh start recomputes the expandable flags here; after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86831_track_types, R.array.Radio86831_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows refresh progress for an expansion already running; beginRefreshAction defers
            // it until the menu exists if needed.
            if (Radio86831_PlaylistManager.isExpanding(this)) {
                beginRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's own toolbar color.
        applyToolbarColor(-1);
    }

    /**
     * Composes the "listening to" text for an item from its title, album, artist and year,
     * followed by its URI when the item allows it. Without a title, the URI alone is used.
     *
     * @param audioItem the item that we're listening to
     * @return the text to share
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present are placed in parentheses, separated by commas: title T,
                // album A and year Y give "T (A, Y)"; artist B alone gives "T (B)"; none of the
                // three leaves "T".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // A remote item gets its URI appended after a space, so shared text includes the
                // stream or file address.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                listeningText = title;
            } else {
                // Without a title the URI alone is used, or an empty string if there is none. Only
                // a non-empty result goes through R.string.listening_to.
                String descr = audioItem.uri;
                if (descr != null && descr.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string; an empty result stays empty
        // so callers can substitute the app-name text.
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /**
     * Initiate the request to set the selected track as the ringtone, notification, or alarm sound
     *
     * @param requestCode is one of (RINGTONE_CODE, NOTIFICATION_CODE, or ALARM_CODE)
     * @param trackIndex is the index of the audio item in the playlist
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored first because onRequestPermissionsResult receives only the request code; the
        // track index is read back from pendingPermissionTrack. Both return to -1 once the request
        // is settled.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        // Before API 23 checkSelfPermission reports the install-time grant, so on those versions
        // this branch is skipped and the sound is set at once.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, the rationale dialog comes first, and its OK
            // button makes the request with the stored pendingPermissionRequest code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio86831.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });

                return;
            }

            // The answer arrives in onRequestPermissionsResult, which reads the track index back
            // from pendingPermissionTrack.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission already held: the matching sound type is set at once and the pending state is
        // cleared.
        switch (requestCode) {
            case RINGTONE_CODE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_CODE:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_CODE:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Ask the playlist manager service to load the saved playlist.
     *
     * @param maxPlaylistAgeMillis a maximum number of milliseconds the saved playlist should be
     *                             considered current.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        // The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and the latter starts expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.action.LOAD", null, this, Radio86831_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86831_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called to show the metadata received for the currently selected track
     * @param audioItem is the AudioItem that this info is for
     * @param trackInfo is the TrackInfo object containing all received info
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackInfo) {
        // Cleared before posting, so the progress dialog's cancel listener finds no task to cancel
        // once a result has arrived.
        infoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            // The dialog work is posted to uiHandler so it runs on the UI thread whatever thread
            // the loader called back on.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    // A null result or the shared empty-stream object, compared by identity, shows
                    // only the item title and no listener block.
                    if (trackInfo == null || trackInfo == TrackMetadata2.getEmptyStreamInfo()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song title, joined with the platform line separator.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A nonzero status reads as online; the listener counts and bitrate
                        // follow, one per line, in the listener block.
                        String onlineStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        onlineStatus += separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = onlineStatus;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether this URI differs from the last URI
                    // whose fetch failed.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Set the shuffle mode for the current playlist
     *
     * @param shuffleMode is one of (Shuffle or Sequential)
     * @param modeChangedMessage a message to display when the shuffle mode has changed
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeChangedMessage) {
        // The activity's playlist and the service's playlist can be different objects, so both
        // receive the mode; the saved name lets currentShuffleMode and later playlist builds pick
        // it up.
        Playlist pl = playlist;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }

        pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(prefsShuffleMode, shuffleMode.name());
                // commit writes synchronously on the calling thread before returning, unlike
                // apply.
                prefsEdit.commit();
            }
        }

        if (modeChangedMessage != null && modeChangedMessage.length() > 0) {
            showToast(modeChangedMessage);
        }
    }

    /**
     * Set the repeat mode for the current playlist
     * @param repeatMode is one of (One Track, All Tracks, or Off)
     * @param modeChangedMessage a message to display when the repeat mode has changed
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeChangedMessage) {
        // The service is told through its setter, while the activity's playlist field is set
        // directly; loaded and expanded playlists are given RepeatMode.OFF by
        // PlaylistManagerReceiver regardless of the saved value.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        Playlist pl = playlist;
        if (pl != null) {
            pl.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(prefsRepeatMode, repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (modeChangedMessage != null && modeChangedMessage.length() > 0) {
            showToast(modeChangedMessage);
        }
    }

    /**
     * Shows a prompt to the user asking whether to confirm an operation.
     * @param prompt the prompt to display
     * @param clickListener the listener to call when the user makes a selection
     * @param cancelListener the listener to call when the user dismisses the dialog w/o a selection
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on which to tell BUTTON_POSITIVE
        // from BUTTON_NEGATIVE; back or an outside touch calls the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(prompt).
                setPositiveButton(R.string.ok_button, clickListener).
                setNegativeButton(R.string.cancel_button, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Shows pause alone when the flag is true and the service holds this playlist, and play alone
     * otherwise, so at most one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isServiceActive) {
        boolean onlyShowPause = isServiceActive && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (onlyShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (onlyShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI other than the last failed one; a null URI is never new, so its
     * stream-info fetch is skipped.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Begin an operation which requires write settings, handling the task of requesting permission and then carrying out the operation
     * if the permission is granted.
     * @param paramCode is an identifier passed on from requesting the permission
     * @param trackIndex is the index of the audio item in the list
     */
    private void requestWriteSettingsPermission(int paramCode, int trackIndex) {
        // The pending request and track are stored before the dialog so onActivityResult can
        // resume them after the system settings screen closes.
        String message = getString(R.string.write_settings_permission_request);
        pendingPermissionRequest = paramCode;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen scoped to this package; its
                        // return arrives in onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev396765.app378077");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * One toast is kept and reused, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Show a toast with the specified message.
     * @param message the message to show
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

    /**
     * Apply the default or chosen toolbar colors to the views which need them
     *
     * @param color is the color to use, or -1 for the theme's color
     */
    private void applyToolbarColor(int color) {
        // With -1 the theme's primary color is used; if the toolbar theme attribute cannot be
        // resolved, themeColor keeps its earlier value.
        if (color == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, attr));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // The accent falls back to themeColor when the theme attribute is missing.
        themeAccentColor = themeColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, attr), themeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the tint color.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Perform the operation of setting an audio item as the ringtone, notification sound, or alarm sound.
     * @param trackIndex is the index of the audio item in the list
     * @param soundType is one of the RingtoneManager types (TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM)
     */
    private void setAsSound(int trackIndex, int soundType) {
        // MEDIA_MOUNTED means storage is mounted with read and write access; any other state stops
        // here with a message naming the sound type.
        boolean externalStorageReady = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageReady = true;
        }

        if (!externalStorageReady) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist != null) {
            // An invalid index leaves audioItem null, which ends in the could-not-get-item toast
            // below.
            if (currentPlaylist.isValidIndex(trackIndex)) {
                audioItem = currentPlaylist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }

            // A ringtone is offered only on a device with a phone; notification and alarm sounds
            // are allowed on any device.
            if (isPhoneCapable() || RingtoneManager.TYPE_RINGTONE != soundType) {
                // The copying and registering run in SetRingtoneService; its success or error
                // comes back as a broadcast to SetRingtoneReceiver.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", soundType);

                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Marks the index current, then looks the item up through the adapter; an index with no item
     * returns without sending anything. With the service available the play intent goes out, and
     * the same intent binds the service when no bind is complete.
     */
    private void playTrack(int trackIndex) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so updatePlaybackUi looks the view up again and rewrites the now-playing
            // title, which it does only when this field is null.
            trackTitleView = null;

            // If the service hasn't been successfully bound, bind to it
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text can be restored after
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resID;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resID);
    }

    /**
     * Returns "radio_event": "Radio" lowercased, then the suffix.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager service to expand the playlist from the track resources and save it
     */
    private void expandPlaylist() {
        // The template playlist is handed over through the manager's static current playlist
        // before the intent starts, along with the resource ids to expand; PLAYLIST_EXPANDED later
        // returns the result through the same static.
        Intent expandIntent = new Intent("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86831_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86831/radio_playlist_378077_396765_86831";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio86831_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86831_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86831_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86831_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86831_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86831_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The progress started here ends on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        beginRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, restores the
     * saved scroll position, then handles a pending auto-play if the service is bound.
     */
    private void refreshListAdapter() {
        // Check that the list view exists
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86831));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(prefsListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) {
            return;
        }

        if (audioService != null) {
            // A pending index comes before the generic flag. Because && binds tighter than ||, a
            // track plays when the service is stopped, or when it is paused on a different
            // playlist; a paused same playlist is left alone, and the index request is dropped
            // either way.
            if (pendingAutoPlayTrack >= 0) {
                boolean fromSameDir = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !fromSameDir) {
                    int trackIndex = pendingAutoPlayTrack;
                    playTrack(trackIndex);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean fromSameDir = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !fromSameDir) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                }
            } else {
                // With no auto-play request the method ends here, leaving autoPlayPending
                // unchanged.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Order of sources: the saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL when none of these exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String stored = getPrefs().getString(prefsShuffleMode, null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Save the position of the list, and the state of the player to preferences
     */
    private void savePosition() {
        // Nothing is saved before onCreate has set up the layout manager.
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved, or 0 when none is fully visible, as with an empty
        // list.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }

        // The player state and current track are written only when a playlist exists; the list
        // index is written either way.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putInt(prefsListIndex, pos);
                if (playlist != null) {
                    prefsEdit.putString(prefsPlayerState, playlist.playbackState.name());
                    prefsEdit.putInt(prefsCurrentTrack, playlist.getCurrentIndex());
                }
                prefsEdit.commit();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE reports a device without
     * a phone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start the refresh progress indicator if the refresh action is ready
     */
    private void beginRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The refresh item does not exist yet, so the flag asks onCreateOptionsMenu to start
            // the progress once it finds the item.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh progress indicator if the refresh action is ready
     */
    private void endRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. Shows the title when the view was
     * cleared, shows the position, schedules progressUpdater for one second later while playing,
     * and updates the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0:00.
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }

                    // Removing callbacks before posting keeps at most one pending progressUpdater
                    // run on the time view.
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Save the current playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist is passed through the manager's static current playlist; the manager
        // answers with PLAYLIST_SAVED or an ERROR broadcast.
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.action.SAVE", null, this, Radio86831_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86831_playlist.json");
        Radio86831_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's current track
     * when the service is playing the same playlist.
     * @param newPlaylist the playlist that was loaded or expanded
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not this activity's playlist object but is the
                // same playlist as the new one, the current index is carried over: the service's
                // index is kept if it still points at the service's current item, otherwise that
                // item is searched in the new list by equality, then by URI.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is a different playlist is left in place and the
                    // method returns without handing over the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service's index is -1 while it plays item X, and the new list
                    // holds X at index 2; the search finds 2 and the new list's current index
                    // becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service already had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks for the
     * file at the cache service's path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Implementation of the TrackClickListener to handle a click on one of the list items
     * @param position the position of the item that was clicked
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio86831");
        }
    }

    /**
     * Implementation of the TrackMenuListener to handle the context menu request
     * @param menu is the ContextMenu to populate
     * @param position the position of the item that was clicked
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action, which is how
        // onContextItemSelected finds both; invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone, matching the check in
            // setAsSound.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86831_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Continues to the storage step only when write access is now held and a request is
            // still pending; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, while onPrepareDialog runs on every
        // showDialog; removeDialog(3) makes the next showDialog(3) create a new progress dialog
        // and start a new fetch.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog and the
                                // saved state no longer treat the dialog as open.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and discards the dialog,
                // so a later request starts afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        // A background color of -1 leaves the controls background as it is; the text and icon tint
        // is applied either way.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when showing a dialog.  In this case we use it only to handle dialogs which we will reuse.
     *
     * @param id the resource identifier of the dialog to prepare
     * @param dialog the Dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Dialog 2 is filled only while showingTrackInfo is set, from the trackInfo fields
            // saved or set by the fetch.
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title shows the track_has_no_title text.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each optional row has a heading, a line and a text view, shown together
                        // when its field is non-empty and set to GONE otherwise so the layout
                        // closes up.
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
                        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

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
                        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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
                        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout has measured the
                                // new description; this restores the position saved across
                                // recreation, or the top after a new fetch.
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
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3://TRACK_INFO_PROGRESS
                // Copied into a final local so the callbacks still have the item after
                // trackInfoItem is cleared.
                final AudioItem savedTrackInfoItem = trackInfoItem;
                if (savedTrackInfoItem != null) {
                    // A live stream fetches stream info unless this URI failed last time, in which
                    // case an empty result is shown at once.
                    if (savedTrackInfoItem.type.isLiveStream()) {
                        if (isNewBadHtml(savedTrackInfoItem.uri)) {
                            trackInfoItem = savedTrackInfoItem;
                            StreamInfoTask.LoadListener handler = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 trackInfo) {
                                    showTrackInfo(savedTrackInfoItem, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only HTTP and bad-HTML errors record the URI, so the next
                                    // request for it shows the empty result instead of fetching
                                    // again.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask loader = new StreamInfoTask(handler);
                            infoTask = loader;
                            loader.execute(savedTrackInfoItem.uri);
                        } else {
                            showTrackInfo(savedTrackInfoItem, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        trackInfoItem = savedTrackInfoItem;
                        // A null metadata leaves artist, album and year empty, which hides their
                        // rows.
                        MetadataCallback handler = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = savedTrackInfoItem.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = savedTrackInfoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        // Asset tracks are read through a file descriptor at the playlist folder
                        // plus the item URI. Folder "audio" and "a.mp3" give "audio/a.mp3", or
                        // just "a.mp3" with no folder or no playlist.
                        if (savedTrackInfoItem.isAsset()) {
                            MetadataLoadTask assetTask = new MetadataLoadTask(handler);
                            infoTask = assetTask;
                            try {
                                String trackPath = savedTrackInfoItem.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                String fullPath = dir != null && !"".equals(dir) ? dir + "/" + trackPath : trackPath;

                                AssetFileDescriptor assetFd = getAssets().openFd(fullPath);
                                assetTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(savedTrackInfoItem, TrackMetadata2.getEmptyStreamInfo());
                                        }
                                    });
                                }
                                break;
                            }
                        } else {
                            // Any non-asset track has its metadata fetched from its URI by
                            // RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
                            infoTask = remoteTask;
                            remoteTask.execute(savedTrackInfoItem.uri);
                        }
                    }
                } else {
                    // No stored item means there is nothing to fetch, so the progress dialog is
                    // removed on the UI thread.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so the first result decides; an empty result array, as
        // after an interrupted request, counts as denied. The pending state is cleared after every
        // code.
        switch (requestCode) {
            case RINGTONE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Called when the activity is being destroyed.
     *
     * Cancels any running track info task and drops the references to the track info item
     * and the audio service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * List the menu items we want to use
     * @param menu the menu to inflate from an xml resource
     * @return the result of the base class's menu creation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown as an action with the share icon, or removed entirely
        // when shareMenuVisible is false.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered; a refresh that began earlier starts its
        // progress now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called to handle a menu item that was selected
     *
     * @param item is the item that was selected
     * @return whether we have processed the selected item or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; cases that set it false let the superclass try the item, and its
        // answer is returned. The shuffle cases change the mode and then still pass the item on.
        boolean handled = true;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio86831");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.share:
                String songText = "";
                // Share what the service is playing, else the playlist's current track
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The service's now-playing text is used unless it equals the no_track text,
                    // and a remote item's URI is appended after a space.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        songText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null && activeItem.isRemote()) {
                        if (songText.length() > 0) {
                            songText += " ";
                        }

                        songText += activeItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    songText = buildListeningText(audioItem);
                }

                // If we didn't come up with a song title to share, share the app title instead
                if (songText.length() == 0) {
                    songText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
            } else {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Called when the activity is paused; saves the list position and player state
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        savePosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Called to handle control click
     *
     * @param view is the control that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // If the audioService is successfully bound, we can do something useful
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio86831");
            }
        } else if (id == R.id.pause) {
            // If the audioService is successfully bound, we can do something useful
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            // If the audioService is successfully bound, we can do something useful
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist the request goes to it; otherwise only the
            // local playlist's current index moves and the list redraws to show the change.
            if (isPlayingPlaylist()) {
                Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(rewindIntent);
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
            if (isPlayingPlaylist()) {
                Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(forwardIntent);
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
            // SEQUENTIAL turns shuffle on; any other mode turns it off.
            Playlist.ShuffleMode current = currentShuffleMode();
            if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
            // or mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    String newPlaylistTrackMsg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, newPlaylistTrackMsg);
                    break;
                case ONE_TRACK:
                    String repeatPlaylistMsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatPlaylistMsg);
                    break;
                case ALL_TRACKS:
                    String repeatOffMsg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatOffMsg);
                    break;
            }
        }
    }

    /**
     * Called to save the track info and player UI state before the activity may be destroyed
     *
     * @param savedInstanceState is the bundle the state is saved into
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // trackInfoItem is saved only while a fetch is pending, and its presence on restore counts
        // as fetching.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(stateGettingTrackInfo, trackInfoItem);
        }

        savedInstanceState.putString(stateLastBad7Html, lastBadHtml);
        savedInstanceState.putBoolean(stateShowingTrackInfo, showingTrackInfo);

        // The scroll position is read from the open dialog; when the dialog is not showing none is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(stateTrackInfoScrollY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(stateTrackInfoTitle, trackInfoTitle);
        savedInstanceState.putString(stateTrackInfoAlbum, trackInfoAlbum);
        savedInstanceState.putString(stateTrackInfoArtist, trackInfoArtist);
        savedInstanceState.putString(stateTrackInfoYear, trackInfoYear);
        savedInstanceState.putString(stateTrackInfoShoutcast, trackInfoShoutcast);
        savedInstanceState.putString(stateTrackInfoDescription, trackInfoDescription);
        savedInstanceState.putBoolean(stateStartProgressWhenActionReady, startProgressWhenReady);
        savedInstanceState.putBoolean(stateNeedRefreshAction, needRefreshAction);
        savedInstanceState.putBoolean(statePlaylistIsExpandable, playlistExpandable);
        savedInstanceState.putString(stateStatusText, statusText);
    }

    /**
     * Called when we are trying to restore state
     *
     * @param savedInstanceState contains the saved state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * Called when the activity is restarted; reloads or re-expands an expandable playlist
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is refreshed on return: re-expanded when the manager's last state
        // is EXPANDED, reloaded with the 24-hour limit when it is SAVED.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio86831_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio86831_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind is undone whether it completed or is still pending, since every successful
        // bindService call must be matched by unbindService.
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

        // The views are looked up again later; a null trackTitleView also makes updatePlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Stops the refresh progress, since its receiver is unregistered above.
        endRefreshAction();
        // onServiceConnected starts the blink again while paused.
        if (blinkAnimator != null) {
            blinkAnimator.stop();
        }
        // Leaves the time visible even if the blink stopped on a hidden tick.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // If the audioService hasn't been successfully bound, bind to it
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type go with it.
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // If audioServiceReceiver hasn't been successfully initialized, register to receive broadcasts from the player
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");

            // A broadcast with no category matches regardless; adding CATEGORY_DEFAULT lets
            // broadcasts that carry that category match as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            audioServiceReceiver = receiver;
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }

        // If ringtoneReceiver hasn't been successfully initialized, create a new one
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            ringtoneReceiver = receiver;
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }

        // If no PlaylistManagerReceiver exists, register to receive playlist load/save/expand broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has no effect until the service connection arrives; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Called between onStop and onDestroy during a configuration change, so retainingInstance is
     * true only in that window until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The binder holds a reference to the service object itself, which works because the service
     * runs in this process.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service playing this playlist starts the time blink at once.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkAnimator != null) {
                        blinkAnimator.start();
                    }
                }
            }

            // If the service already holds a non-empty same playlist, the activity adopts the
            // service's object so both share index and state; if its playlist is missing or empty,
            // the service gets the activity's; a different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist savedPlaylist = audioService.getPlaylist();
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        playlist = savedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play not handled by refreshListAdapter happens here; unlike there, it plays
                // without checking whether the service is stopped or paused.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection is lost, not on unbindService.
            serviceBound = false;
        }
    };

    /**
     * -1 means no auto-play request; set from the launch intent in onCreate.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Each connection selects the cache file, asks for Radio86831_cache.dat to be loaded, and
     * starts a CacheSyncTask that reconciles cache records with files and playback; onStop cancels
     * that task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = ((AudioCacheService)binder.serviceRef.get());
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio86831_" + "cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio86831.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Receives SetRingtoneService's success and error broadcasts while registered between onStart
     * and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's replies. Loaded and expanded playlists are read from the manager's
     * static current playlist, given repeat OFF and the current shuffle mode, synced to the
     * service and shown, while a load that found nothing starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean switchPlaylist;
            Playlist playlist;
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                switchPlaylist = false;

                // Decided before this.playlist is replaced, by comparing the service's playlist
                // with the old one, so a service with no playlist or with this screen's playlist
                // is switched to the new list.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio86831.this.playlist)) {
                        switchPlaylist = true;
                    }
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();
                playlist = Radio86831_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio86831.this.playlist = playlist;
                    Radio86831.this.playlist.repeatMode = repeatMode;
                    Radio86831.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio86831.this.playlist);

                    refreshListAdapter();
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (switchPlaylist) {
                        audioService.setPlaylist(Radio86831.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkAnimator != null) {
                                blinkAnimator.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                switchPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio86831.this.playlist)) {
                        switchPlaylist = true;
                    }
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();
                playlist = Radio86831_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio86831.this.playlist = playlist;
                    Radio86831.this.playlist.repeatMode = repeatMode;
                    Radio86831.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio86831.this.playlist);

                    refreshListAdapter();

                    if (switchPlaylist) {
                        audioService.setPlaylist(Radio86831.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress ends even when the manager had no playlist to deliver.
                endRefreshAction();
            } else if ("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio86831.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");

                if (statusString != null){
                    // The status string must be an exact enum name; only ERROR_EXPANDING changes
                    // the UI, by stopping the refresh progress.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            endRefreshAction();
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
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before any action is read, so POSITION_CHANGED and ERROR are also ignored
            // for other playlists.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                // Each state sets the buttons, the time text and the blink: Stopped and Preparing
                // reset to 0:00, Playing refreshes from the service, Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A null statusText leaves the title alone, and the no_track text is kept;
                        // any other title is blanked on stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the adapter can show the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0; the seek bar is moved only when it
                // has been found.
                if (seekBar != null) {
                    int duration = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(duration);
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    int duration = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(duration));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped blanks the title, unless the title already shows no_track, in
                // which case the new text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service is playing, on the seek bar if it exists or
     * on the time view otherwise, and stops by not re-posting once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();

                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int duration = audioService.getPosition();

                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs in the background, checking each playlist item's cache record against files on disk and
     * against the service's playback. result becomes true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; the background thread reads the activity's playlist and service
         * fields through it.
         */
        Radio86831 radio;

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean result = false;
            Playlist playlist = radio.playlist;
            AudioService service = radio.audioService;
            AudioCacheService cacheService = radio.audioCacheService;
            if (playlist != null && cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only media still counts as readable, since this task only checks whether
                // files exist.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean allowQueuedDownloads = NetworkState.isDownloadAllowed();
                if (service != null) {
                    boolean fromPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    // When the service holds another playlist an empty item is used, so no row
                    // matches as the active one.
                    AudioItem activeItem = fromPlaylist ? service.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int index = 0; index < count; index++) {
                        // Checked before each item, so a cancel from onStop ends the loop at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameAsService = audioItem.isSameAs(activeItem);

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached record is marked not cached when its file is gone
                                    // or storage is not readable.
                                    boolean failed = !(storageReadable && radio.cachedFileExists(cacheItem.fileName));
                                    // A record marked cached whose file is gone, or whose storage
                                    // is unreadable, is marked not cached; a DOWNLOADED record not
                                    // yet marked becomes cached if its file exists and NONE if
                                    // not.
                                    if (failed) {
                                        cacheService.setItemCached(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean succeeded = storageReadable && radio.cachedFileExists(cacheItem.fileName);

                                        if (succeeded) {
                                            cacheService.setItemCached(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When queued downloads are allowed, a QUEUED downloadable
                                // non-live item is queued again; in any other case a PLAYING or
                                // STREAMING mark becomes STOPPED unless the row is the service's
                                // active item.
                                if (!allowQueuedDownloads || cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        boolean isPlaying = fromPlaylist && sameAsService;
                                        if (!isPlaying) {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                } else {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                            }

                            // The active item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (fromPlaylist && sameAsService) {
                                CacheItem.CacheState cacheState = null;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (service.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (cacheState != null) {
                                    cacheService.setItemStatus(uri, cacheState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no playback marks
                    // change and no downloads are queued.
                    int count = playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean succeeded = storageReadable && radio.cachedFileExists(cacheItem.fileName);

                                    if (!succeeded) {
                                        cacheService.setItemCached(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean succeeded = storageReadable && radio.cachedFileExists(cacheItem.fileName);

                                        if (succeeded) {
                                            cacheService.setItemCached(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService cacheService2 = radio.audioCacheService;
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws the list only when some record changed and the task was not cancelled.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
