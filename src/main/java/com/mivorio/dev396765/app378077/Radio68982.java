/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through the bound
 * AudioService and downloads through the bound AudioCacheService, and offers track info, sharing
 * and sound-setting actions from row and options menus. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes that, so service-backed updates arrive only
 * in between. The playlist is either built here from string-array resources or delivered by the
 * playlist manager service through PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, after which it
 * is synced with the service's copy and bound to the adapter. The controls react to service
 * broadcasts and to a one-second progress runnable, but only while the service holds a list with
 * the same tracks as this screen's. Track info is fetched by tasks started behind a progress
 * dialog and shown in a second dialog whose fields survive recreation through the saved instance
 * state.
 */
package com.mivorio.dev396765.app378077;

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

public class Radio68982 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing this activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Resource id of the app name, -1 until onCreate looks it up through AppInfo; the share
     * actions fall back to that name when a track yields no text.
     */
    private int appNameResId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the audio service connects; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true when bindService is called and stays true after the connection
     * arrives; onStart binds only when both flags are false, and onStop unbinds when either is
     * set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    /**
     * Taken from bindService's return value in onStart, so it can be true before
     * onServiceConnected fills audioCacheService; code that uses the cache service checks that
     * field for null instead.
     */
    private boolean cacheServiceBound;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when both hold the same tracks, after which cursor and mode changes made by either
     * side land in one shared object.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so its onPostExecute
     * skips the list refresh once the screen has stopped.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on the
     * settings screen or a permission prompt; -1 in both means nothing is pending. They are set
     * before prompting and cleared once the flow finishes, is declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Text and scroll offset shown by the track info dialog. onPrepareDialog reads them each time
     * it opens, and onSaveInstanceState and onCreate carry them across recreation so a reopened
     * dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info the progress dialog is fetching; null when no fetch is pending. It is saved
     * as GettingTrackInfo, and a restored value makes onCreate treat the start as a recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; showTrackInfo and the metadata callback clear it when a result arrives.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Uri of the last stream whose info request reported an error. isNewTrackInfoHtml compares
     * against it so the same uri is not fetched again, and it survives recreation under
     * LastBad7Html.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * True when the track arrays describe an expandable playlist. It makes onCreate load through
     * the playlist manager instead of building from resources, and makes onRestart and onStop
     * reload or save the list.
     */
    private boolean playlistExpandable;

    private Toast toast = null;

    /**
     * Set when refresh progress is requested before the options menu has made refreshMenuItem
     * available; onCreateOptionsMenu replays the request and hideRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it survives recreation.
     */
    private boolean needRefreshAction;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;

    private View trackInfoView;

    /**
     * True while the track info dialog should be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Initial tint values; applyToolbarColor replaces them with theme or palette colors before the
     * controls are tinted.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Dominant palette color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    private TrackInfoTask playlistSyncTask;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The state
     * receiver compares it with the no_track string to decide whether a stop clears the title, and
     * it is saved as StatusText.
     */
    private String statusText;

    /**
     * Capability switches for the context menu: onCreateTrackMenu adds an entry and
     * onContextItemSelected acts on it only when the matching flag is true. Only these
     * initializers assign the first three, so the ringtone, notification and alarm entries stay
     * hidden while sharing is offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Request to start track 0 once both playlist and service are ready; onServiceConnected and
     * bindPlaylistAdapter consume it, and onCreate resets it to false.
     */
    private boolean playFirstPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or bindPlaylistAdapter first sees both the playlist and the service
     * consumes it, so a reconnection does not replay it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CHANGE_SETTINGS_PERMISSION = 50;

    /**
     * Request codes shared by the storage permission prompt and the pending-request field; each
     * also picks the kind of sound setAudioAsRingtone applies.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Receives the audio service binding. On connect it refreshes the controls, then reconciles
     * playlists: it adopts the service's list when it has the same tracks, hands ours over when
     * the service has none, and finally honours any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {

            // The binder wraps a reference to the service; the lines below still check
            // audioService for null before use.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            isProgressEnabled();

            // update the playback controls
            updatePlaybackUi();

            // Reconnecting to a paused track of our playlist restarts the blinking time display
            // that onStop had stopped.
            if (audioService != null && isPlaybackActiveForPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                // A null or empty service playlist means the service has nothing loaded, so ours
                // is handed over instead.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {

                    // only take over the service's playlist when it has the same track list
                    if (playlist.isSamePlaylist(p)) {

                        // From here the activity and the service share one Playlist object, and
                        // the adapter is pointed at it too so the rows follow the service's
                        // cursor.
                        playlist = p;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.setPlaylist(p);
                        }
                    }

                } else {

                    // service playlist is empty, pass it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                isCachingEnabled();

                // An auto-play index from the launching intent takes priority over play-first;
                // both requests are cleared so a later reconnection does not replay them.
                if (autoPlayTrackIndex >= 0) {

                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                    return;
                }

                if (playFirstPending) {

                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }
    };

    /**
     * Receives the cache service binding. On connect it sets the service's current file, asks it
     * to load this screen's named file and starts a PlaylistCacheSyncTask to reconcile cache
     * records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Dropping the bound flag lets the next onStart bind again.
            cacheServiceBound = false;
            playlistSyncTask = null;
            isCachingEnabled();
        }

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {

            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68982_cache.dat");
            isCachingEnabled();
            // The task reads the activity's fields from its worker thread, so the reference is set
            // before execute.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Radio68982.this;
            cacheSyncTask.execute();
        }
    };

    /**
     * Flip-flop state for the blink runnable; each tick shows the time text on one call and hides
     * it on the next.
     */
    private boolean timeVisibilityToggle = false;

    /**
     * Blinks the elapsed-time text while playback is paused by toggling its visibility on each
     * tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(

        new Runnable() {

            @Override
            public void run() {

                if (currentTimeView != null) {

                    if (timeVisibilityToggle) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeVisibilityToggle = !timeVisibilityToggle;
                }
            }
        }
    );

    /**
     * Refreshes the seek bar and elapsed time once a second while the service reports playing,
     * reposting itself on whichever view it updated; once playback is no longer playing it simply
     * stops reposting. updatePlaybackUi starts the cycle.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int seekPos = audioService.getPosition();

                    // A position of -1 means the service has none, so the text falls back to 0:00.
                    if (seekPos != -1) {

                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(formatTime(seekPos));

                    } else {

                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // post this again one second later
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                isProgressEnabled();

                // Without a seek bar only the time text is updated, on the same one-second cycle.
                int seekPos = audioService.getPosition();

                if (seekPos != -1) {

                    setCurrentTimeText(formatTime(seekPos));

                } else {

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    // post this again one second later
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Constant feature switches for this screen: album art and caching off, progress and
     * now-playing text on, and getDefaultRepeatMode below gives OFF.
     */
    private static boolean isAlbumArtEnabled() {
        return false;
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Delegates to TimeFormatter; callers turn a -1 position into 0:00 themselves instead of
     * formatting it.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service maps it to; for example an empty fileName returns false without
     * touching storage.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private void startBlinking() {

        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the time view is known, then forces it visible so stopping does not leave it
     * hidden mid-blink.
     */
    private void stopBlinking() {

        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up again because onStop drops the cached reference, and
     * resets the time text.
     */
    private void resetProgress() {

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. When the service
     * list differs from the activity's current one, the new list must hold the same tracks, else
     * nothing is handed over. The cursor is taken from the service: its index when the item there
     * is still its current item, otherwise a lookup of that current item in the new list, first by
     * item and then by uri. Example: the service plays uri U at index 4 and the new list holds U
     * at index 2, so newPlaylist's index becomes 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist just receives the new one unchanged.
            if (servicePlaylist != null) {

                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {

                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            position = newPlaylist.indexOf(trackItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves newPlaylist's cursor where
                    // it was.
                    if (newPlaylist.isValidIndex(position)) {

                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Copied so the adapter and savePlaylistState see the service's current playback
                // state in the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the controls from the audio service's local broadcasts. Every broadcast is ignored
     * while the service holds a playlist that isn't this screen's, so other playback does not
     * repaint these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent in) {

            String action = in.getAction();
            if (!isPlaybackActiveForPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must name an AudioService.PlaybackState; valueOf throws for null
                // or an unknown name.
                String newStateString = in.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                in.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(newStateString)) {

                    // Preparing shows the new title and the pause button, with the progress at
                    // zero before any position arrives.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stop keeps a no_track message but blanks any real title.
                    case Stopped:

                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        isAlbumArtEnabled();
                        isProgressEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused flips to the play button and starts blinking the elapsed time.
                    case Paused:

                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list can show the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {

                // With a seek bar the position moves both the bar and the time text; otherwise
                // only the text changes.
                if (seekBar != null) {

                    int position = in.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(formatTime(position));
                    return;
                }

                isProgressEnabled();

                int position = in.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                setCurrentTimeText(formatTime(position));
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isNowPlayingEnabled();

                String newText = in.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. A real text that arrives
                // while the service is stopped is blanked unless the title already shows no_track;
                // for example a late title update after Stop leaves the title empty.
                if (newText != null && newText.length() != 0) {

                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        // don't show new text while stopped
                        newText = "";
                    }

                } else {

                    newText = getString(R.string.no_track);
                }

                setTrackTitle(newText);
                return;
            }

            // Of the remaining actions only ERROR changes anything: its message, when present,
            // replaces the title. TRACK_CHANGED passes through without effect.
            if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {

                String message = in.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {

                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent in) {

            isCachingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the default repeat mode and the stored shuffle mode, rebind the adapter and
     * may hand the list to the service; NOT_LOADED falls back to expanding from resources; an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean changePlaylist = false;

            // changePlaylist is decided before the field is replaced, so the service is switched
            // only if it had no playlist or held the list this screen showed until now.
            if ("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    changePlaylist = true;
                }

                Playlist.RepeatMode rm = getDefaultRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistMode();

                Playlist p = Radio68982_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // Syncing first carries the service's cursor and playback state into the new
                    // list before any handover.
                    syncServicePlaylist(playlist);

                    bindPlaylistAdapter();

                    // A loaded list is saved again at once with the modes just applied; the
                    // expanded case below skips this because its request already asked the manager
                    // to save after expanding.
                    savePlaylist();

                    // changePlaylist implies audioService was non-null when it was computed.
                    if (changePlaylist) {

                        // pass the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAlbumArtEnabled();
                    isProgressEnabled();
                    updatePlaybackUi();

                    // A paused service track of this list resumes the blinking display.
                    if (audioService != null && isPlaybackActiveForPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isCachingEnabled();
                }

                return;
            }

            // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    changePlaylist = true;
                }

                Playlist.RepeatMode rm = getDefaultRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistMode();

                Playlist p = Radio68982_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    bindPlaylistAdapter();

                    if (changePlaylist) {

                        // pass the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // Hidden whether or not the manager returned a playlist, ending the progress
                // started by expandPlaylist.
                hideRefreshProgress();

                return;
            }

            // Only ERROR broadcasts get here; ERROR_EXPANDING ends the refresh progress, while
            // saving or loading errors and other statuses change nothing.
            if (!"com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    // The status extra must name a PlaylistStatus; valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on storage
     * and with the service's playback, then refreshes the list if anything changed. The activity
     * field must be set before execute because the task reads the activity's fields from its
     * worker thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        Radio68982 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            // With no playlist or no connected cache service there is nothing to check and the
            // result is false.
            if (playlist != null && activity.audioCacheService != null) {

                String storageState = Environment.getExternalStorageState();
                // Read-only media still counts, since existing cached files only need to be
                // readable.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (currentService != null) {

                    // When the service plays another list, no row counts as current and every
                    // PLAYING or STREAMING record below is reset to STOPPED, whatever the
                    // placeholder item compares equal to.
                    boolean playlistSame = playlist.isSamePlaylist(currentService.getPlaylist());
                    AudioItem currentItem = playlistSame ? currentService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int idx = 0; idx < count && !isCancelled(); idx++) {

                        AudioItem item = playlist.getItem(idx);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        boolean isItem = item.isSameAs(currentItem);

                        // Items without a cache record skip this reconciliation but can still get
                        // the current-item status below.
                        if (activity.audioCacheService.hasItem(key)) {

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                            // A record marked cached whose file is gone, or whose storage is
                            // unavailable, loses the flag. A DOWNLOADED record not yet flagged
                            // gains the flag when its file exists and otherwise falls back to
                            // NONE.
                            if (cacheItem.cached) {

                                if (!(storageAvailable && activity.isCachedFileExisting(cacheItem.fileName))) {

                                    activity.audioCacheService.setItemCached(key, false);

                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {

                                    activity.audioCacheService.setItemCached(key, true);

                                } else {

                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Records left QUEUED are resubmitted when downloads are allowed, but
                            // only for downloadable, non-live items; a stale PLAYING or STREAMING
                            // mark on a row that isn't the service's current item becomes STOPPED.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLiveStream()) {

                                    activity.audioCacheService.queueDownload(item.uri);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistSame || !isItem)) {

                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // The current item's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other service state leaves it
                        // untouched and does not set the changed flag.
                        if (playlistSame && isItem) {

                            AudioCacheService acs;
                            CacheItem.CacheState newState;

                            if (currentService.isPlaying()) {

                                if (currentService.isStreaming()) {

                                    acs = activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;

                                } else {

                                    acs = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }

                            } else {

                                if (!currentService.isPaused()) {
                                    continue;
                                }

                                acs = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            acs.setItemStatus(key, newState);

                            changed = true;
                        }
                    }

                } else {

                    // Without a service only the cached flag and DOWNLOADED records are
                    // reconciled; queued downloads and playback marks are left alone.
                    int count = playlist.size();

                    for (int idx = 0; idx < count && !isCancelled(); idx++) {

                        AudioItem item = playlist.getItem(idx);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        if (activity.audioCacheService.hasItem(key)) {

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                            if (cacheItem.cached) {

                                if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemCached(key, false);

                            } else {

                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {

                                    activity.audioCacheService.setItemCached(key, true);

                                } else {

                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService acs = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask passes its result as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;

            // A task cancelled by onStop, or a pass that changed nothing, leaves the list as it
            // is.
            if (!isCancelled() && changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the share text for a track. Example: title "Song", album "A" and year "1999" give
     * "Song (A, 1999)", followed by " " and the uri when that uri is shareable. A track with no
     * title uses its uri alone. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem ti) {

        String nowPlaying = "";

        if (ti != null) {

            String title = ti.title;
            if (title != null && title.length() > 0) {

                nowPlaying = title;

                String album = ti.album;
                String artist = ti.artist;
                String year = ti.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Other combinations follow the same order: artist and year give "Song (Art,
                // 1999)", a year alone gives "Song (1999)", and all three give "Song (A, Art,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {

                    nowPlaying += " (";

                    if (hasAlbum) {

                        nowPlaying += album;
                        if (hasArtist) {

                            nowPlaying += (", " + artist);
                        }
                        if (hasYear) {

                            nowPlaying += (", " + year);
                        }

                    } else if (hasArtist) {

                        nowPlaying += artist;
                        if (hasYear) {

                            nowPlaying += (", " + year);
                        }

                    } else if (hasYear) {

                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (ti.isRemote()) {

                    if (nowPlaying.length() > 0) {

                        nowPlaying += " ";
                    }
                    nowPlaying += ti.uri;
                }

            } else {

                String uri = ti.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = ti.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Shows one of play and pause: pause only when asked and the service holds this screen's
     * playlist, play otherwise. Buttons are looked up on first use and skipped if the layout lacks
     * them.
     */
    private void updatePlayPauseButtons(boolean showPause) {

        boolean pauseVisible = (showPause && isPlaybackActiveForPlaylist());

        if (playButton == null) {

            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the time view up on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Resolves the shuffle mode: a stored PLAYLIST_MODE wins, then this screen's playlist, then
     * the service, then SEQUENTIAL. Example: with nothing stored, no playlist yet and no service,
     * the result is SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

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
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False for a null uri and for the uri whose last info request failed; any other uri is worth
     * fetching.
     */
    private boolean isNewTrackInfoHtml(String html) {

        return (html != null && !html.equals(lastBadTrackInfoHtml));
    }

    /**
     * Publishes fetched stream info. Task bookkeeping is cleared at once, while the dialog switch
     * is posted to the handler so it runs on the UI thread even when called from a task callback.
     * Without info only the item's title and description are shown; otherwise the song title is
     * appended after a blank line and a five-line listener summary fills the stream section.
     * Artist, album and year are cleared because this path does not set them.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata2 metadata) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            final TrackMetadata2 info = metadata;
            final AudioItem pendingItem = item;

            handler.post(

                new Runnable() {

                    @Override
                    public void run() {

                        removeDialog(DIALOG_PROGRESS);

                        // The empty result is a shared object, so it is recognised by identity.
                        if (info == null || info == TrackMetadata2.getEmptyStreamInfo()) {

                            trackInfoTitle = pendingItem.title;
                            trackInfoShoutcast = "";

                        } else {

                            // Example: title "Station" and song "Tune" give "Station", two line
                            // breaks, then "Tune".
                            String breaks = System.getProperty("line.separator");

                            if (info.getSongTitle().length() > 0) {

                                trackInfoTitle = pendingItem.title + breaks + breaks + info.getSongTitle();

                            } else {

                                trackInfoTitle = pendingItem.title;
                            }

                            // Status reads online for any non-zero status, followed by current and
                            // unique, peak and maximum listener counts and the bitrate, one per
                            // line.
                            trackInfoShoutcast = getString(((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + breaks + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + breaks + getString(R.string.metadata_peak_listeners, info.peakListeners) + breaks + getString(R.string.metadata_max_listeners, info.maxListeners) + breaks + getString(R.string.metadata_bitrate, info.bitrate);
                        }

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = pendingItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);

                        // The analytics label says whether the uri differs from the last failed
                        // one.
                        Analytics.trackEvent("Radio", "Show Track Info", (isNewTrackInfoHtml(pendingItem.uri) ? "Valid 7.html" : "Invalid 7.html"));
                    }
                }
            );
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, then stores it under REPEAT_MODE
     * with a synchronous commit. A toast is shown only for non-empty text, so menu callers pass
     * null to stay quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessageText) {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }

        // always save the last-selected repeat mode
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {

            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessageText != null && toastMessageText.length() > 0) {

            showToast(toastMessageText);
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which can
     * be a different object, then stores it under PLAYLIST_MODE where getPlaylistMode reads it
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessageText) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;
        }

        Playlist p;
        if (audioService != null) {

            p = audioService.getPlaylist();

        } else {

            p = null;
        }

        if (p != null) {

            p.shuffleMode = shuffleMode;
        }

        // always save the last-selected shuffle mode
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {

            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessageText != null && toastMessageText.length() > 0) {

            showToast(toastMessageText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button goes to onCancel.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, onClick).setNegativeButton(R.string.cancel_button, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Remembers the request and track, then asks the user to open the system write-settings screen
     * for this package. The result returns to onActivityResult under
     * REQUEST_CHANGE_SETTINGS_PERMISSION; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int request, final int track) {

        pendingPermissionRequest = request;
        pendingPermissionTrack = track;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                            startActivityForResult(intent, REQUEST_CHANGE_SETTINGS_PERMISSION);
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
            }
        );
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService after a
     * chain of checks, each with its own toast: storage must be mounted writable, a playlist must
     * exist, the index must be valid, the item must not be a live stream, and a ringtone needs
     * telephony. Example: index 7 on a five-track list shows the could-not-get-item toast.
     */
    private void setAudioAsRingtone(int trackIndex, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem ti = null;
        if (playlist.isValidIndex(trackIndex)) {

            ti = playlist.getItem(trackIndex);
        }

        if (ti != null) {

            if (ti.type.isLiveStream()) {

                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            } else {

                // The service receives the item, the playlist folder and the sound type; it
                // reports back through the RINGTONE_SET and ERROR broadcasts registered in
                // onStart.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", ti);
                intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            }

        } else {

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a track through the service. The playlist cursor moves first so the handed-over list
     * already points at the track; the item comes from the adapter, and nothing is sent while the
     * adapter or the service is missing. Auto-play is switched off before the play intent carries
     * the index.
     */
    private void playTrack(int index) {

        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        AudioItem trackItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {

            trackItem = (AudioItem)adapter.getItem(index);
        }

        if (trackItem != null && audioService != null) {

            // pass our playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);

            startService(playIntent);

            // invalidate the title so we request it again
            trackTitleView = null;

            // If the binding has dropped, binding again with the play intent lets
            // onServiceConnected refresh the controls; otherwise they are refreshed now.
            if (!serviceBound) {

                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {

                updatePlaybackUi();
            }
        }
    }

    private boolean hasTelephony() {

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // an unknown environment counts as having telephony
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, and every caller
     * here passes one of the three.
     */
    private String getRingtoneTypeName(int type) {

        int resourceId;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;

            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Refreshes title, time and buttons from the service, only while it holds this screen's
     * playlist. The title is asked for only when its view reference was dropped by playTrack or
     * onStop, so routine refreshes keep the current text. While playing, any queued updater is
     * removed before a new one is posted, keeping a single one-second cycle.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlaybackActiveForPlaylist()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // Example: position -1 shows 0:00; any other position is rendered by
                // TimeFormatter.
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {

                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }

            } else {

                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Keeps statusText even when no title view exists, so the text can still be saved and
     * restored.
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
     * Negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68982");
    }

    /**
     * Builds a row's long-press menu. The group id names the action and the item id carries the
     * track index, which onContextItemSelected reads back: 6 track info, 1 ringtone (only with
     * telephony), 2 notification, 3 alarm, 4 share. A null item gets a generic header and no info
     * entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {

                menu.setHeaderTitle(trackItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio68982_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Dispatches a row menu choice: the item id is the track index and the group id the action.
     * Group 6 opens the progress dialog, whose preparation starts the info fetch. Groups 1 to 3
     * need write-settings and then storage permission before setting a sound, and group 4 shares.
     * Groups 11 to 19 act on the cache and playback; a plain break there falls to the Play
     * analytics event, while break groups skips it and returns true. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId != -1) {

            int groupId = item.getGroupId();

            if (groupId != 6) {

                Intent shareIntent = null;
                boolean removed = false;

                groups:
                switch (groupId) {

                    case 1:

                        // Without write-settings permission the flow first detours through the
                        // settings screen; onActivityResult then resumes it with the same request
                        // and track.
                        if (canSetRingtone) {

                            if (canWriteSettings()) {
                                requestAudioPermissionAndSet(REQUEST_RINGTONE_PERMISSION, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                            return true;
                        }
                        break;

                    case 2:

                        if (canSetNotificationSound) {

                            if (canWriteSettings()) {
                                requestAudioPermissionAndSet(REQUEST_NOTIFICATION_PERMISSION, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                            return true;
                        }
                        break;

                    case 3:

                        if (canSetAlarmSound) {

                            if (canWriteSettings()) {
                                requestAudioPermissionAndSet(REQUEST_ALARM_PERMISSION, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
                            return true;
                        }
                        break;

                    case 4:

                        if (canShareTrack) {

                            if (playlist != null) {

                                AudioItem trackItem = playlist.getItem(itemId);
                                if (trackItem != null) {

                                    String nowPlaying = buildNowPlayingText(trackItem);
                                    // An empty text, as for a track with no title and no uri,
                                    // falls back to the listening_to string with the app name.
                                    String text = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : nowPlaying;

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

                    default:

                        switch (groupId) {

                            case 11:

                                // Queues a download with auto-play: the play intent, carrying
                                // index, player type 3, playlist id, manager prefix and title, is
                                // wrapped in a PendingIntent for the cache service, and a pending
                                // load intent for the playlist file rides along as an extra. Fresh
                                // request codes from IdGenerator keep these PendingIntents from
                                // replacing earlier ones.
                                if (playlist != null) {

                                    AudioItem trackItem = playlist.getItem(itemId);
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                                        int requestCode = IdGenerator.next();
                                        Playlist current = playlist;
                                        String title = trackItem.title;

                                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                        if (current != null) {
                                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", current.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68982_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio68982_PlaylistManager.createLoadIntent(this, "Radio68982_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {

                                            // A connected cache service takes the request
                                            // directly; otherwise the DOWNLOAD action starts the
                                            // service with the same uri, auto-play flag and
                                            // PendingIntent.
                                            if (audioCacheService != null) {

                                                audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;

                            case 12:

                                // Plain download without auto-play, for downloadable, non-live
                                // items only.
                                if (playlist != null) {

                                    AudioItem trackItem = playlist.getItem(itemId);
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                                        if (audioCacheService != null) {

                                            audioCacheService.queueDownload(trackItem.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            case 13:

                                // Cancelling needs the connected cache service; without it the
                                // choice ends without effect.
                                if (playlist != null && audioCacheService != null) {

                                    AudioItem trackItem = playlist.getItem(itemId);
                                    if (trackItem != null) {

                                        audioCacheService.cancelDownload(trackItem.uri);
                                        return true;
                                    }
                                }
                                break groups;

                            // Both groups play the row.
                            case 14:
                            case 15:

                                playTrack(itemId);
                                break;

                            case 16:

                                // Pause and stop apply only when the row is the current track of
                                // the list the service holds.
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break groups;

                            case 17:

                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break groups;

                            case 18:

                                // Resets the saved playback progress of a row to zero; for the
                                // service's current row the player is released first. The list is
                                // redrawn so the row's display follows.
                                if (audioService != null && playlist != null) {

                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.releasePlayer();

                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        removed = true;

                                    } else if (audioCacheService != null) {

                                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        removed = true;
                                    }

                                    if (removed) {

                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {

                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;

                            // Deletes the cached copy, through the connected service or by
                            // starting it with the DELETE action.
                            case 19:

                                if (playlist != null) {

                                    AudioItem trackItem = playlist.getItem(itemId);
                                    if (trackItem != null) {

                                        if (audioCacheService != null) {

                                            audioCacheService.deleteCached(trackItem.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", trackItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            default:

                                return super.onContextItemSelected(item);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68982");
                        return true;
                }

            } else if (playlist != null) {

                // Track info: the chosen item is parked in pendingTrackItem for onPrepareDialog,
                // which starts the fetch when the progress dialog opens.
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {

                    trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds each managed dialog once per id; onPrepareDialog fills it on every showing, and
     * removeDialog discards it so the next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok_button,

                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int position) {

                            // Clearing the flag keeps onPrepareDialog and onSaveInstanceState from
                            // treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    }
                ).setOnCancelListener(

                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                            showingTrackInfo = false;
                        }
                    }
                ).create();

            case DIALOG_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));

                dialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and discards the
                // dialog; with no fetch running, cancelling only dismisses it.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        }
                );

                return dialog;
            }

            default:

                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, fills the title and shows each optional section (artist, album, year,
     * stream info, description) only when its text is non-empty, hiding heading, divider and text
     * otherwise. For the progress dialog, starts the fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView text;
                View heading;
                View line;

                // always shown
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {

                    // An empty title shows the track_has_no_title string instead.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {

                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {

                    // hide heading and text areas that don't have data
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {

                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {

                    // hide heading and text areas that don't have data
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {

                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {

                    // hide heading and text areas that don't have data
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {

                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {

                    // hide heading and text areas that don't have data
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {

                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // across recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            scrollView.post(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }

                } else {

                    // hide heading and text areas that don't have data
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_PROGRESS) {

            // Opening the progress dialog is where fetching begins: live streams query stream info
            // unless their uri failed last time, assets and remote files read media metadata, and
            // a missing item reports an error.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {

                if (trackItem.type.isLiveStream()) {

                    // A uri that failed before is not fetched again; the dialog then shows only
                    // the item's own title and description.
                    if (isNewTrackInfoHtml(trackItem.uri)) {

                        pendingTrackItem = trackItem;

                        StreamInfoTask.LoadListener requestInfoListener = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 metadata) {
                                removeDialog(DIALOG_PROGRESS);

                                // Empty results are compared by identity with the shared
                                // empty-info object.
                                if (metadata == null || metadata == TrackMetadata2.getEmptyStreamInfo()) {

                                    showTrackInfo(trackItem, TrackMetadata2.getEmptyStreamInfo());

                                } else {

                                    showTrackInfo(trackItem, metadata);
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only the failing url is recorded, so the next request for it
                                // goes straight to the empty info.
                                lastBadTrackInfoHtml = url;
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(requestInfoListener);
                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(new String[] { trackItem.uri });
                        return;
                    }

                    showTrackInfo(trackItem, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }

                pendingTrackItem = trackItem;

                // Fills artist, album and year from the metadata, or blanks them when it is null,
                // clears the stream section, and swaps the progress dialog for the info dialog.
                MetadataCallback requestInfoListener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                        trackInfoTitle = trackItem.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                };

                if (trackItem.isAsset()) {

                    MetadataLoadTask metadataLoadTask = new MetadataLoadTask(requestInfoListener);
                    trackInfoTask = metadataLoadTask;

                    try {

                        // Asset paths are relative to the playlist folder when it is set: folder
                        // music and uri a.mp3 open music/a.mp3.
                        String assetPath = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {

                            assetPath = folder + "/" + assetPath;
                        }

                        metadataLoadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });

                    } catch (IOException ex) {

                        // A missing asset clears the fetch state and, on the UI thread, replaces
                        // the progress dialog with a toast naming the track.
                        ex.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {

                            handler.post(

                                new Runnable() {

                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Radio68982.this, getString(R.string.track_find_error, trackItem.title), Toast.LENGTH_LONG).show();
                                    }
                                }
                            );
                        }
                    }
                    return;
                }

                // Other non-live items are read from their uri by RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(requestInfoListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { trackItem.uri });
                return;
            }

            // Reached when no item is pending; the progress dialog is replaced by an error toast.
            if (handler != null) {

                handler.post(

                    new Runnable() {

                        @Override
                        public void run() {

                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Radio68982.this, getString(R.string.track_find_error), Toast.LENGTH_LONG).show();
                        }
                    }
                );
            }

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest acceptable
     * age in milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
     * passes 86400000, which is 24 hours, on a fresh start and 0 otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.action.LOAD", null, this, Radio68982_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68982_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager. A playlist carrying
     * only path, source, shuffle and repeat modes and this class name as id is set as the
     * manager's current one first; the EXPAND request then names the arrays and asks for a save
     * afterwards. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast, which end the
     * refresh progress started here.
     */
    private void expandPlaylist() {

        Intent refreshIntent = new Intent("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68982_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

        pb.path = "Radio68982/radio_playlist_378077_396765_68982";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = getClass().getName();
        Radio68982_PlaylistManager.setCurrentPlaylist(pb.build());

        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68982_track_files);
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68982_track_titles);
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68982_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68982_track_types);
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68982_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);
        showRefreshProgress();
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
     * getPreferences file that stores the list position.
     */
    private SharedPreferences getAudioPreferences() {

        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so no check is
     * needed.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * With the menu item ready its action view is expanded at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {

        boolean show = true;
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        }

        startProgressWhenReady = show;
    }

    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Reuses one Toast so quick repeated mode changes replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows the playlist: the first call creates the adapter, later ones swap its playlist, and
     * the scroll is restored from listIndex saved by savePlaylistState. With the service
     * connected, a pending auto-play or play-first request runs only if the service is stopped or
     * paused on another list, so it does not interrupt playback; the request is dropped either
     * way. Without the service, requests wait for onServiceConnected.
     */
    private void bindPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68982));

        } else {

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null) {

            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;

            } else {

                if (!playFirstPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                    playTrack(0);
                }
            }

            playFirstPending = false;
        }
    }

    /**
     * True when the service is connected and holds a playlist with the same tracks as this
     * screen's; most UI updates driven by the service depend on it.
     */
    private boolean isPlaybackActiveForPlaylist() {

        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets up controls, list and saved state, then decides where the playlist comes from. If the
     * manager is not already busy, an expandable playlist is loaded through it, while a fixed one
     * is built here from the resource arrays and bound at once. If the manager is busy, its
     * broadcast will deliver the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68982_activity_title);

        // The controls stub must be inflated before the button lookups below.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {

            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id of the inflated layout's root.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {

                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {

            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {

            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {

            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        boolean recreated;
        if (savedInstanceState != null) {

            // A restored dialog or a pending fetch marks the start as a recreation, which makes
            // loadPlaylist receive 0 instead of the 24-hour age.
            recreated = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = recreated;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {

                recreated = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title view is filled again from the saved status text.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {

            recreated = false;
        }

        Intent i = getIntent();
        if (i != null) {

            // The launching intent may name a track to play; bindPlaylistAdapter or
            // onServiceConnected consumes it.
            autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        if (!Radio68982_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68982_track_types, R.array.Radio68982_track_files);

            if (playlistExpandable) {

                // expandable playlists always have refresh available
                needRefreshAction = true;

                loadPlaylist((!showingTrackInfo && !recreated) ? 86400000L : 0L);

            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio68982/radio_playlist_378077_396765_68982";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68982_track_files, R.array.Radio68982_track_titles, R.array.Radio68982_track_descriptions, R.array.Radio68982_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                bindPlaylistAdapter();
            }

        } else {

            // the playlist manager is already loading the playlist
            if (savedInstanceState == null) {
                // A recreation restores both flags from the bundle, so they are computed only on a
                // fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68982_track_types, R.array.Radio68982_track_files);
            }

            // An expansion already running gets its refresh progress back.
            if (Radio68982_PlaylistManager.isExpanding(this)) {

                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's primary color.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only if not
     * already done; onStop undoes all of them. The final UI refresh does nothing until the service
     * is connected.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService's result becomes the bound flag immediately.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {

                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * After returning from the background, an expandable playlist is re-expanded if the manager's
     * stored status is EXPANDED, or reloaded with a 24-hour age if it is SAVED; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();
            PlaylistStatus status = Radio68982_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // List position and playback cursor are written on every pause so bindPlaylistAdapter can
        // restore the scroll later.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, treating -1 (no row fully visible) as 0, plus the
     * playlist's playback state name and current index.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {

                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {

                    editor.putInt("listIndex", firstVisible);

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
     * Back from the write-settings screen, whatever its result code: if the permission is now
     * granted the stored request continues into the storage-permission step, otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {

        if (request == REQUEST_CHANGE_SETTINGS_PERMISSION) {

            if (canWriteSettings()) {

                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {

                    requestAudioPermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                }

            } else {

                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * Saves the info-dialog state. The scroll offset is read from the live view only while the
     * dialog shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {

                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views so
     * the next refresh looks them up again and requests the title anew.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio68982_PlaylistManager.isSaving(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {

            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {

            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {

            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {

            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // onServiceConnected restarts the progress updates and, while paused, the blinking.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Hands this screen's playlist to the manager through its static current-playlist setter, then
     * starts the SAVE action for the playlist file; the manager answers with PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68982.PlaylistManager.action.SAVE", null, this, Radio68982_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68982_playlist.json");

        Radio68982_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Inflates the menu, pins the share action to the bar with its icon or removes it, and keeps
     * the refresh item only when needRefreshAction is set, replaying any progress requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {

                showRefreshProgress();
            }

        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Items not handled here, including both shuffle entries after they
     * apply their mode, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean handled;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                // This screen always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                // Saves the scroll position before rebuilding the list so bindPlaylistAdapter can
                // restore it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68982");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:

                // Repeat choices are ignored without a playlist.
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                // Share text comes from the service's now-playing text, skipping the no_track
                // placeholder, plus the uri of a remote current item; without a loaded track it
                // comes from this playlist's current item. Example: text T with remote uri U gives
                // listening_to(T), a space, then U. An empty result falls back to listening_to
                // with the app name.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {

                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {

                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {

                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                String text = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : nowPlaying;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:

                handled = false;
                break;
        }

        if (!handled) {

            if (super.onOptionsItemSelected(item)) return true;

            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 with no playlist; pause and stop go straight to the service; previous and next
     * go through the service only while it holds this list, and otherwise just move this list's
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int clickId = view.getId();

            if (clickId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68982");
                }

            } else if (clickId == R.id.pause) {

                if (audioService != null) {

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (clickId == R.id.stop) {

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (clickId == R.id.prev) {

                if (isPlaybackActiveForPlaylist()) {

                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (clickId == R.id.next) {

                if (isPlaybackActiveForPlaylist()) {

                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (clickId == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE, with a toast stating the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (clickId == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
            }
        }
    }

    /**
     * Finishes a storage-permission prompt: a grant in the first result sets the pending track as
     * the matching sound, while a denial or an empty result does nothing. The pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_RINGTONE_PERMISSION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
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
     * Records the request and track, then makes sure storage write permission is held. When it is
     * missing, the system prompt is shown directly or after a rationale dialog, and
     * onRequestPermissionsResult continues; when it is held, the sound is set at once and the
     * pending pair cleared.
     */
    private void requestAudioPermissionAndSet(int request, int track) {

        pendingPermissionRequest = request;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE:

                                    // Uses the stored request code, since the answer arrives later
                                    // in onRequestPermissionsResult and is matched by that code.
                                    ActivityCompat.requestPermissions(Radio68982.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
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
                    }
                );

                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
            return;
        }

        switch (request) {

            case REQUEST_RINGTONE_PERMISSION: setAudioAsRingtone(track, RingtoneManager.TYPE_RINGTONE); break;
            case REQUEST_NOTIFICATION_PERMISSION: setAudioAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION); break;
            case REQUEST_ALARM_PERMISSION: setAudioAsRingtone(track, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Loads the banner again once the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Palette callback: a dominant color other than -1 paints the music controls, and the primary
     * color, where -1 means none, is passed on to retint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int dominant, int primary) {

        if (dominant != -1) {

            toolbarColor = dominant;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {

                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primary);
    }

    /**
     * Resolves primaryColor from the given color or, for -1, from the toolbar theme, then asks the
     * theme for an accent color given that primary, and tints play, pause, stop, the title and the
     * time text with the primary color. If the theme attribute does not resolve, primaryColor
     * keeps its previous value.
     */
    private void applyToolbarColor(int primary) {

        if (primary == -1) {

            // use the theme's primary color
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {

                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeRes));
                primaryColor = primary;
            }

        } else {

            // use the custom primary color
            primaryColor = primary;
        }

        // the secondary color defaults to the primary color
        secondaryColor = primaryColor;

        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {

            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRes), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {

            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {

            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {

            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {

            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {

            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
