/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and controls playback by binding to AudioService and sending it intents.
 * onStart binds the audio and cache services and registers three local broadcast receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds the services and unregisters the
 * receivers. Playback changes come back through AudioServiceReceiver broadcasts and a one-second
 * progressUpdater loop, which update the title, time text, seek bar and play/pause buttons. An
 * expandable playlist is loaded or expanded by Radio193858_PlaylistManager, and
 * PlaylistManagerReceiver swaps the result in and syncs it with the service.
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
 * Implements the player bar click handler and the adapter's track click and track menu callbacks,
 * so every row tap and long press on the list is routed back into this activity.
 */
public class Radio193858
        extends MivorioActivity
        implements View.OnClickListener,
                   AudioListAdapter.TrackClickListener,
                   AudioListAdapter.TrackMenuListener
{

    /**
     * Managed dialog id for the track info dialog, built in onCreateDialog and filled from the
     * trackInfo fields in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the progress dialog shown while track metadata is fetched. Preparing
     * it starts the fetch for pendingItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Registered in onStart for the state, position, now-playing text, track change and error
     * broadcasts of the audio service, and unregistered in onStop. Its updates touch the title,
     * time text, seek bar, buttons and list.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlaylistPlaying is false while the service is unbound or holds another playlist,
            // so broadcasts about another screen's playback never change this UI.
            if (!isPlaylistPlaying())
                return;

            String status;

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action))
            {
                status = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE extra is not a
                // PlaybackState constant name, and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(status))
                {
                    case Stopped:
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // before being reset to 0.
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The blink may have left the time text invisible while paused, so any
                        // state other than Paused stops it and forces the text visible again.
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not already the no_track
                        // placeholder, so the placeholder stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button
                        // before playback starts, and resets the position display to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi shows the current position and restarts the one-second
                        // progress loop for the new playing state.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the time text but makes it blink through blinkController
                        // until another state stops it.
                        if (blinkController != null)
                            blinkController.start();
                        break;

                    default:
                        break;
                }

                // Rows can reflect playback state, so every state change redraws the whole list.
                // recyclerView is set in onCreate, before any receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches format the same SEEK_POSITION extra (0 when absent); only the seek
                // bar update depends on whether a bar was found.
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                status = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no_track placeholder. A non-empty text is
                // replaced by "" when the service is stopped and the title is not the placeholder,
                // so a stopped player shows an empty title instead of stale text.
                if (status == null || status.length() == 0)
                    status = getString(R.string.no_track);

                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        status = "";

                setTrackTitle(status);
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action))
            {
                status = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; without one the title is left
                // as it was.
                if (status != null)
                    setTrackTitle(status);
            }
        }

    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

    /**
     * Handles the results of LOAD and EXPAND requests sent to Radio193858_PlaylistManager. The
     * resulting playlist is read from the manager's static getLoadedPlaylist, not from the
     * broadcast intent.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean syncService;
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: the service is updated below only when it
                // has no playlist or holds the old one, so an unrelated playlist playing elsewhere
                // is left alone.
                syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode is reset to OFF on every load, while the shuffle mode comes from the
                // stored preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio193858_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylistWithService carries the service's current index and playback
                    // state into the new list and hands it to the service, unless the service
                    // holds an unrelated playlist.
                    syncPlaylistWithService(playlist);
                    updateList();
                    // After a load the list is saved again so the JSON file matches what is shown;
                    // the expansion branch below does not save because its EXPAND request already
                    // asks the manager to save.
                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    }
                    // A paused session gets its blink restarted here because onStop stopped it and
                    // the receiver missed the Paused broadcast.
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        if (blinkController != null)
                            blinkController.start();
                }

                return;
            }

            if ("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that nothing was loaded, a fresh expansion from the
                // resource arrays is started instead.
                refreshPlaylist();
                return;
            }

            if ("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except that the result is not saved here and the
                // playback UI is not refreshed.
                syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio193858_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    updateList();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    }
                }

                // The refresh spinner collapses whether or not the manager returned a playlist.
                hideRefreshAction();
                return;
            }

            String status;

            if ("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The ERROR broadcast carries a PlaylistStatus name; valueOf throws for a name
                // that is not a constant.
                status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        // Saving and loading errors are ignored; an expansion error only collapses
                        // the refresh action so it does not spin forever.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread: cached
     * flags whose files are gone are cleared, DOWNLOADED items are flagged or reset by file
     * presence, stale PLAYING or STREAMING states become STOPPED and the current track gets its
     * live state. It returns whether any record changed, and onPostExecute redraws the list only
     * then. owner must be set before execute, which the cache service connection does.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Boolean, Boolean>
    {
        Radio193858 owner;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean modified = false;

            // Playlist and audio service are read once into locals; the cache service is reached
            // through owner on each call.
            Playlist list = owner.playlist;
            AudioService currentService = owner.audioService;
            if (list != null && owner.cacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                // Mounted and mounted read-only both count as readable, since this check only
                // needs to see that files exist.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // With downloads allowed, QUEUED items that are downloadable and not live are
                // queued again below; otherwise a QUEUED state is left alone.
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (currentService != null)
                {
                    boolean isCurrentPlaylist = list.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays a different playlist, currentItem is
                    // AudioItem.empty(), and the isCurrentPlaylist checks below keep every row
                    // from being treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    AudioItem track;
                    boolean isCurrentTrack;
                    int trackCount = list.size();

                    // isCancelled is tested before each track, so cancel(true) from onStop ends
                    // the loop between tracks.
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++)
                    {
                        track = list.getItem(index);
                        if (track == null)
                            continue;

                        // The track uri is the key for every cache service call in this loop.
                        String key = track.uri;
                        isCurrentTrack = track.isSameAs(currentItem);

                        if (owner.cacheService.hasItem(key))
                        {
                            CacheItem.CacheState status;
                            CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                            if (cacheItem.cached)
                            {
                                // A cached flag is kept only while storage is readable and the
                                // file is present. Without readable storage, every cached track is
                                // unmarked, not only the ones whose files are missing.
                                if (!(storageReadable && owner.cachedFileExists(cacheItem.fileName)))
                                {
                                    owner.cacheService.setItemCached(key, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageReadable && owner.cachedFileExists(cacheItem.fileName))
                                    owner.cacheService.setItemCached(key, true);
                                else
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                modified = true;
                            }

                            // status comes from the cacheItem read at the top of this pass, before
                            // the updates above.
                            status = cacheItem.state;
                            // Example: with downloads allowed, a QUEUED downloadable non-live
                            // track is queued again; any other combination only checks for a stale
                            // play state.
                            if (!autoDownload || status != CacheItem.CacheState.QUEUED)
                            {
                                // A PLAYING or STREAMING mark on a track that is not the service's
                                // current track of this playlist is set to STOPPED.
                                if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            else if (track.isDownloadable() && !track.type.isLiveStream())
                                owner.cacheService.queueDownload(track.uri);
                        }

                        // The current track's record follows the live service: STREAMING or
                        // PLAYING while playing, PAUSED when paused. A stopped service leaves the
                        // record as it is and does not count as a change, hence the continue.
                        if (isCurrentPlaylist && isCurrentTrack)
                        {
                            if (currentService.isPlaying())
                            {
                                if (currentService.isStreaming())
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                else
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                            }
                            else if (currentService.isPaused())
                                owner.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            modified = true;
                        }
                    }
                }
                else
                {
                    int trackCount = list.size();

                    AudioItem track;
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++)
                    {
                        track = list.getItem(index);
                        if (track == null)
                            continue;

                        String key = track.uri;

                        if (owner.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                            if (cacheItem.cached)
                            {
                                // A cached item whose file is still readable needs no change and
                                // does not set modified.
                                if (storageReadable && owner.cachedFileExists(cacheItem.fileName))
                                    continue;

                                owner.cacheService.setItemCached(key, false);
                            }
                            else
                            {
                                // Items that are neither cached nor DOWNLOADED have nothing to
                                // reconcile.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (storageReadable && owner.cachedFileExists(cacheItem.fileName))
                                    owner.cacheService.setItemCached(key, true);
                                else
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread. The list is redrawn only when a record changed and onStop
            // has not cancelled the task.
            if (!isCancelled() && result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }

    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent is reachable for the
     * "material" key.
     */
    static final private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAppNameResId.
     */
    int appNameResId = -1;

    /**
     * Set true in onStart before the bind completes, so a second onStart does not bind again;
     * onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created and run each time the cache service connects, and cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the info dialog. They are set before showDialog and saved
     * and restored through the instance state, so the dialog can be rebuilt after a configuration
     * change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as
     * GettingTrackInfo, and a restored value makes onCreate skip the playlist age limit.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask2 pendingTask;
    /**
     * Uri of the last stream whose info fetch failed with an HTTP or bad-page error.
     * isNewTrackInfoHtml compares against it so that stream is shown later without fetching again.
     * volatile makes a write from the fetch callback visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the refresh action should be expanded but no menu item exists yet;
     * onCreateOptionsMenu then expands it.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    /**
     * Null when the refresh item was removed or the menu is not built yet; the refresh show and
     * hide helpers then only track refreshPending.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private TrackInfoTask playlistTask;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private boolean retained;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Request code and playlist position of the ringtone request in progress, -1 when none. They
     * outlive the rationale dialog, the permission prompt and the settings screen, and are reset
     * to -1 when the flow ends.
     */
    private int permissionRequestCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Codes 1 to 3 select the ringtone, notification and alarm types; 50 is the
     * startActivityForResult code for the write-settings screen, kept apart from them so
     * onActivityResult can tell it from others.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Player type put on every play intent and set on the service whenever it is given this
     * playlist.
     */
    private static final int PLAYER_TYPE_MEDIA_PLAYER = 3;

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast = null;

    /**
     * Defaults until applyToolbarColors sets them from the theme or the toolbar swatch text color.
     */
    private int foregroundColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private static boolean enabled = true;

    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind that has not connected yet is also
     * undone.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Choose which entries onCreateTrackMenu adds. With these values only track info and share
     * appear, plus the entries guarded by nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by blinkController on each tick so the time text alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    /**
     * Last text passed to setTrackTitle, saved and restored with the instance state and compared
     * with the no_track placeholder.
     */
    private String statusText;
    private boolean autoPlayPending;
    /**
     * Playlist position from the AutoPlayTrack extra, -1 for none. onServiceConnected or
     * updateList plays it once both playlist and service exist, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Created with the activity on the main thread, so posted work runs where dialogs can be shown
     * and removed.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * On connection, takes the cache service from the ServiceBinder's reference, sets its current
     * file, requests a load and starts a CacheSyncTask to reconcile its records with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio193858_cache.dat");
            // A new task each time, because an AsyncTask instance can be executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio193858.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            playlistTask = null;
        }

    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies the current timeVisible value and then flips it, so consecutive
            // ticks alternate visible and invisible.
            if (currentTimeView != null)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    private static String getAnalyticsEventName()
    {
        // The result is "radio_event", built by lower-casing the literal.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. For example, title "T", album "A", artist "B" and year
     * "Y" give "T (A, B, Y)". With only artist and year it gives "T (B, Y)". A sharable uri is
     * appended after a space. With no title the uri alone is used, and a null uri gives "". A
     * non-empty result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null)
        {
            title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Separators are added only between parts that are present, so no leading or
                // trailing comma appears inside the parentheses.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                                title += ", " + year;
                        }
                        else if (hasYear)
                            title += year;
                    }
                    title += ")";
                }

                // Only remote items get their uri appended; a local item is described by its title
                // and details alone.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
            }
            else
            {
                title = audioItem.uri;
                if (title == null || title.length() == 0)
                    title = "";
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * The request code and the playlist position are stored in fields because the
     * rationale dialog and onRequestPermissionsResult read them later. Both return to -1 once the
     * flow ends in any way.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        pendingPermissionTrack = index;

        // Setting a ringtone from a track needs WRITE_EXTERNAL_STORAGE; when it is already granted
        // the ringtone is set at once.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the confirm dialog explains first. OK issues the
            // request with the stored code; the negative button or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio193858.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending fields.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid position with an item, then
     * rejects live streams and, for TYPE_RINGTONE only, devices without telephony. Each failure
     * shows a long toast. Success hands the item, the playlist folder and the type to
     * SetRingtoneService, whose outcome arrives as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types, so
     * callers pass only those.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int stringID;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringID = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringID = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringID);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager service to load the saved JSON, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.action.LOAD", null, this, Radio193858_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193858_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the stream info listener and from the asset error path, so the dialog work is
     * posted to handler. pendingTask and pendingItem are cleared first, so the fetch no longer
     * counts as in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null and the shared empty stream info object, compared by identity, both
                    // mean no stream data: only the item title is shown and the status section is
                    // empty.
                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo())
                    {
                        String n = System.getProperty("line.separator");

                        // A song title from the stream follows the item title after a blank line,
                        // e.g. item "Radio One" and song "S" give "Radio One", an empty line, then
                        // "S".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + n + n + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds five lines from the metadata: online or offline from status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each through a formatted string resource.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + n
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + n
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + n
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + n
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info fills no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; onSaveInstanceState updates the
                    // offset later.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label reflects whether the uri last failed, checked through
                    // isNewTrackInfoHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; null is never new, and while
     * lastBadHtml is null every non-null uri is.
     */
    private boolean isNewTrackInfoHtml(String html)
    {
        if (html != null && !html.equals(lastBadHtml))
            return true;

        return false;
    }

    /**
     * Resolves the cache record's file name to a path through the cache service and checks that
     * the file exists; false without a service or with an empty name. Also called from
     * CacheSyncTask's background thread.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track and
     * playback state when the service holds a list. It returns without touching the service when
     * the service's list neither matches the playlist field nor is the same playlist as
     * newPlaylist. With no list in the service, newPlaylist is handed over as it is.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist current = audioService.getPlaylist();
        if (current != null)
        {
            Playlist.prepare();
            if (!current.matches(playlist))
            {
                if (!current.isSamePlaylist(newPlaylist))
                    return;

                // The service list's index is used while it still points at the service's current
                // item; otherwise that item is searched in newPlaylist by identity and then by
                // uri. Example: index 4 no longer matching, item found at 2, so newPlaylist moves
                // to 2.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }

                // An index of -1 or out of range leaves newPlaylist's own index unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The playback state is copied whenever the service has a list, even when the index
            // step was skipped because the lists match.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio193858");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each entry's item id carries the playlist position and its group id the action, which
        // onContextItemSelected decodes. Invalid positions get no menu entries.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Track info needs a non-null item; the other entries depend on the allow flags, and
            // the ringtone entry also on telephony.
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && hasTelephony())
            menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The item id is the playlist position put there by onCreateTrackMenu; -1 goes to the
        // superclass.
        if (id == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    // Only records the item and shows the progress dialog; onPrepareDialog for
                    // that dialog starts the fetch from pendingItem.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneAllowed)
                {
                    // Without write-settings access the user is sent to the system settings first;
                    // onActivityResult resumes with the stored code and position. Every case
                    // returns true even when a check fails, so the event is consumed.
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, id);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                }
                return true;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                }
                return true;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                }
                return true;

            case CONTEXT_MENU_SHARE:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist == null)
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    else
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // formatNowPlaying returns "" when the item has neither title nor uri;
                            // the app name is shared instead.
                            String title = formatNowPlaying(audioItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppInfo.getAppName(Radio193858.this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            case CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Builds a play request for the service with the track index, playlist id,
                        // manager action prefix, title and a PendingIntent that reloads the saved
                        // playlist JSON. The request is wrapped in a PendingIntent and given to
                        // the cache download as its autoplay intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);

                        if (currentPlaylist != null)
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);

                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio193858_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);

                        Intent loadIntent = Radio193858_PlaylistManager.createLoadIntent(this, "Radio193858_playlist.json");
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // A null PendingIntent ends the action with a toast before any download
                        // starts.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent with the same uri and autoplay intent starts the service.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio193858");
                    }
                }
                return true;

            case CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Queues a plain download without autoplay, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null)
                            cacheService.queueDownload(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_CACHE_REMOVE:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_TRACK:
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio193858");
                return true;

            case CONTEXT_MENU_PAUSE:
                // Pause acts only when the row is the current track of the playlist the service
                // holds; autoplay is turned off before the pause intent is sent.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_STOP:
                // Stop has the same condition as pause and also turns autoplay off first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_CLEAR_CACHE:
                if (audioService != null && playlist != null)
                {
                    boolean cleared = false;

                    // For the current track of the playing list the player is released before its
                    // cached progress is reset to 0; for any other row only the progress is reset,
                    // which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(id), 0);
                        cleared = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        cleared = true;
                    }

                    if (cleared)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null)
                {
                    // Deletes the cached file through the bound service or, without one, through a
                    // DELETE intent carrying the uri.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCached(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the view, restores dialog and refresh state and chooses how the playlist is
        // obtained: an expandable playlist is loaded through the manager, a fixed one is built
        // from resources here, and a load already running is left to deliver its result. Services
        // and receivers are bound later in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio193858_activity_title);

        // The player controls are inflated into the stub at runtime; if inflation yields no view
        // the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id the inflated controls have in their own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Each button is looked up only when not yet set, and all three route their clicks to
        // onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerView is used without null checks elsewhere, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 marks it as not looked up yet.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean getTrackInfo = false;

        // If restoring instance, get saved values
        if (savedInstanceState != null)
        {
            // Keys match those written in onSaveInstanceState; a missing key gives false, null or
            // 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was running when the activity was destroyed;
            // getTrackInfo then makes the load below pass 0 instead of the one-day age.
            getTrackInfo = (pendingItem != null);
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra names a position to play once service and playlist are both
            // ready.
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackExtra, -1);
            intent.getBooleanExtra(FromNotification, false);
        }

        autoPlayPending = false;
        // isLoadingOrExpanding reads the manager's state, so a recreated activity does not start a
        // second load; the receiver delivers the running one.
        if (!Radio193858_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio193858_track_types, R.array.Radio193858_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // A fixed playlist is built at once from four parallel resource arrays (files,
                // titles, descriptions, types), with repeat OFF, the stored shuffle mode and the
                // class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio193858/radio_playlist_378077_396765_193858";
                builder = builder.fromResources(this, R.array.Radio193858_track_files, R.array.Radio193858_track_titles, R.array.Radio193858_track_descriptions, R.array.Radio193858_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();
                updateList();
            }
        }
        else
        {
            // While a load is running, a fresh start recomputes the refresh flags; a restored
            // start keeps the saved ones.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio193858_track_types, R.array.Radio193858_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion in progress shows the refresh action, deferred through refreshPending
            // when the menu is not built yet.
            if (Radio193858_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(Radio193858.this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 means no swatch text color yet, so the toolbar theme's primary color is used.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(Radio193858.this, adLayout);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio193858_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch; only a real swatch recolors the player bar. The text color is
        // applied either way, and -1 again falls back to the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null)
                playerLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor)
    {
        // foregroundColor comes from the given text color or, for -1, from the toolbar theme when
        // one resolves; it then tints the play, pause and stop icons and the title and time text.
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
        }
        else
            foregroundColor = textColor;

        secondaryColor = foregroundColor;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), foregroundColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(foregroundColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(foregroundColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are saved on every pause, so updateList can restore
        // the scroll position later.
        savePlaybackState();
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved so onCreate can restore pendingItem and onPrepareDialog can
        // start the fetch again.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            // The scroll offset is read from the live dialog only while it shows; otherwise no
            // offset is written and restore falls back to 0.
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from stopped, an expandable playlist is expanded again when the manager's last
        // status is EXPANDED, or reloaded with the one-day limit when SAVED; other statuses do
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Radio193858_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();

            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = PLAYLIST_MAX_AGE_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds the audio and cache services and registers the three receivers, each guarded so a
        // repeated start does nothing extra, then refreshes the controls.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            // serviceStarting keeps a second start from binding again before onServiceConnected
            // has run.
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Set before the connection arrives so the guard holds; the connection callback sets
            // it again.
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On a first start audioService is still null and this returns at once; onServiceConnected
        // calls it again once bound.
        refreshPlaybackUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown as an action with its icon while sharing is enabled, and
        // removed otherwise.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for an expandable playlist; a refreshPending set earlier
        // by showRefreshAction takes effect here once the item exists.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, true);

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle entries leave handled false, so they also reach the superclass; repeat entries
        // count as handled only when a playlist exists.
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio193858");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                String title = "";
                // With a service track, the share text is its now-playing text (unless empty or
                // the placeholder), plus the uri for remote items. Otherwise the playlist's
                // current item is formatted.
                if (audioService != null && audioService.hasTrack())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, title);
                    else
                        title = "";

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += audioItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = formatNowPlaying(audioItem);
                }

                // An empty result from either path falls back to sharing the app name.
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getAppName(Radio193858.this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    protected void onStop()
    {
        // Saves the playlist, cancels the sync task, unbinds both services, removes the receivers
        // and stops the progress loop and blink, so nothing updates the stopped UI.
        super.onStop();

        if (playlistExpandable)
        {
            // Saving is skipped while the manager is already saving or expanding.
            if (!Radio193858_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancelling interrupts the task and makes its loop stop at the next track; onPostExecute
        // is then not run.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (blinkController != null)
            blinkController.stop();

        // Cached view references are dropped so they are looked up again after a restart.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info fetch and drops the item and service references; the bindings
        // were already released in onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private void savePlaybackState()
    {
        // Writes to this activity's own preferences: the first fully visible row as listIndex, 0
        // when none is fully visible, and with a playlist its playback state name and current
        // index. Nothing is written without a layout manager; commit writes synchronously.
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the service position and re-posts itself every 1000 ms while the service is playing,
     * so the loop ends once playback pauses or stops. It is posted on the seek bar when one is
     * set, otherwise on the time view.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int seekPosition;

            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position yet; the time then reads 0:00.
                    if (currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        progressBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }

                else
                {
                    seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    private void refreshPlaybackUi()
    {
        // Does nothing unless the service holds this screen's playlist. With a track, the title is
        // filled when not cached, the time is shown and the progress loop restarts; without one
        // the time reads 0:00.
        if (audioService == null || !isPlaylistPlaying())
            return;

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int currentPosition = audioService.getPosition();

            String text;
            if (currentPosition != -1)
                text = TimeFormatter.format(currentPosition);
            else
                text = "0:00";
            setTimeText(text);

            if (audioService.isPlaying() && currentTimeView != null)
            {
                // Removing the callback first keeps two copies of the loop from running.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
            setTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitle(String title)
    {
        // The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void playTrack(int index)
    {
        // Sets the playlist index, then reads the item from the adapter at the same position;
        // nothing is sent when the item or the service is missing.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
            // The service gets this playlist and autoplay off before the play intent with
            // TRACK_INDEX is sent.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the reference makes refreshPlaybackUi look the title view up and set the
            // new now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same intent also binds it, and the UI refresh
            // waits for onServiceConnected.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.action.SAVE", null, this, Radio193858_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193858_playlist.json");
        // The playlist goes to the manager through its static slot before the SAVE intent, which
        // carries only the file name.
        Radio193858_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio193858.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio193858_PlaylistManager.class);

        int resTracks, resDescriptions, resTitles, resTrackTypes;

        // Before expanding, an empty playlist with this screen's path, id and modes is placed in
        // the manager's static slot; the resource ids and file name go in the intent with
        // SAVE_AFTER_EXPANDING set.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio193858/radio_playlist_378077_396765_193858";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio193858_PlaylistManager.setLoadedPlaylist(builder.build());

        resTracks = R.array.Radio193858_track_files;
        resTitles = R.array.Radio193858_track_titles;
        resDescriptions = R.array.Radio193858_track_descriptions;
        resTrackTypes = R.array.Radio193858_track_types;

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", resTracks);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", resTitles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resDescriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", resTrackTypes);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio193858_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh action stays expanded until PLAYLIST_EXPANDED, an expansion error or onStop
        // collapses it.
        showRefreshAction();
    }

    private void updateList()
    {
        if (recyclerView == null)
            return;

        // Creates the adapter on the first call and afterwards only swaps the playlist into it.
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio193858);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        final int index;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Scrolls to the row saved by savePlaybackState, row 0 when nothing was saved.
            index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                 layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            // A pending autoplay runs only when the service is stopped, or paused on a different
            // playlist, so a track already playing or paused here is not restarted. autoPlayTrack
            // is cleared after one try either way.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList)
                    playTrack(0);
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The stored PLAYLIST_MODE wins; without it the mode comes from the playlist, then the
        // service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
        // throw.
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;

            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Applies the mode to this screen's playlist and to whatever playlist the service holds,
        // then stores it so getPlaylistMode returns it for later loads and builds.
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null)
            playlist.shuffleMode = mode;

        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Only the click handler passes a message; the menu entries pass null and show no toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Sets the mode on the service and the playlist and stores it as REPEAT_MODE; a non-empty
        // message is shown as a toast.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows and play hides only when playing and the service holds this playlist, so
        // another screen's playback leaves the play button visible here.
        boolean isPlaylistPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaylistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaylistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True whenever the service holds this playlist, whatever its playback state; false while
        // either side is null.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier versions return true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // Stores the pending request and asks the user. OK opens the system write-settings screen
        // for this package with code 50, handled in onActivityResult; the negative button or back
        // clears the pending request.
        permissionRequestCode = requestCode;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument; back goes
        // to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, buttonListener)
                .setNegativeButton(R.string.cancel_button, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Write access is checked again directly rather than from resultCode. If granted with a
        // request pending, the flow moves on to the storage permission step; otherwise the pending
        // request is cleared.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingPermissionTrack != -1)
                    setRingtoneWithPermission(permissionRequestCode, pendingPermissionTrack);
            }
            else
            {
                permissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each ringtone code sets its type for the stored position when the first result is
        // granted; an empty result array sets nothing. The pending fields are cleared after any
        // code, including codes passed to the superclass.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // pendingPermissionTrack holds the playlist position saved when the request
                // started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as having a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE
        // means no phone.
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built once per id and reused, with onPrepareDialog refreshing them
        // before each show; removeDialog discards an instance so the next show builds it again.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after a later configuration change.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and drops the dialog
                        // instance; with no task pending nothing is cleared.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the info dialog from the trackInfo fields, and for the progress dialog starts the
        // fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View label, divider;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // When the flag is off or the view is missing, the dialog keeps the contents from
                // its last preparation.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each optional section, artist, album, year, stream status and description, shows
                // its heading, divider and text only when its text is non-empty and hides all
                // three otherwise.
                label = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after layout, since
                        // scrolling before the text is measured can have no effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Runs on each show, including the restore after a configuration change, so the
                // fetch starts again from the saved pendingItem.
                final AudioItem item = pendingItem;
                if (item == null)
                {
                    // With no item, the progress dialog is removed on the next main-loop pass
                    // rather than while it is being prepared.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }

                if (item.type.isLiveStream())
                {
                    // A live stream whose uri failed last time is shown at once with empty stream
                    // info, without another fetch.
                    if (!isNewTrackInfoHtml(item.uri))
                    {
                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        return;
                    }

                    pendingItem = item;
                    // Otherwise a StreamInfoTask fetches stream info for the uri; onLoaded passes
                    // it to showTrackInfo and onError records the uri for HTTP and bad-page
                    // errors.
                    StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener()
                    {
                        @Override
                        public void onLoaded(TrackMetadata2 metadata)
                        {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String url, int code)
                        {
                            if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                lastBadHtml = url;
                            }
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
                else
                {
                    pendingItem = item;
                    // For other tracks, onMetadata fills artist, album and year, empty strings
                    // when metadata is null, and swaps the progress dialog for the info dialog.
                    MetadataCallback listener = new MetadataCallback()
                    {
                        @Override
                        public void onMetadata(TrackMetadata metadata)
                        {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

                    if (item.isAsset())
                    {
                        MetadataLoadTask loadTask = new MetadataLoadTask(listener);
                        pendingTask = loadTask;
                        try
                        {
                            // Asset paths are relative to the playlist folder when one is set,
                            // e.g. folder "a" and uri "b.mp3" open "a/b.mp3".
                            String mediaFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                mediaFile = folder + "/" + mediaFile;

                            loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaFile)});
                        }

                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still appears with the
                            // item title and description, through showTrackInfo with null
                            // metadata.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Items that are not assets have their metadata fetched from the uri by a
                        // RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;

        // One Toast is reused, so a new message replaces the text of the one on screen.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void showRefreshAction()
    {
        // Expands the refresh item's action view when the menu exists; otherwise records
        // refreshPending so onCreateOptionsMenu expands it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    private void hideRefreshAction()
    {
        // Collapses the action view if the item exists and always clears the pending flag.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshPending = false;
    }

    /**
     * Group ids for track context menu entries, decoded by onContextItemSelected.
     * onCreateTrackMenu adds only 1, 2, 3, 4 and 6.
     */
    static final private int CONTEXT_MENU_SET_RINGTONE = 1;
    static final private int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    static final private int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    static final private int CONTEXT_MENU_SHARE = 4;
    static final private int CONTEXT_MENU_TRACK_INFO = 6;
    static final private int CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    static final private int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    static final private int CONTEXT_MENU_CACHE_REMOVE = 13;
    static final private int CONTEXT_MENU_PLAY = 14;
    static final private int CONTEXT_MENU_PLAY_TRACK = 15;
    static final private int CONTEXT_MENU_PAUSE = 16;
    static final private int CONTEXT_MENU_STOP = 17;
    static final private int CONTEXT_MENU_CLEAR_CACHE = 18;
    static final private int CONTEXT_MENU_CACHE_DELETE = 19;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Handles the player bar buttons by sending intents to the service or, for prev and next
        // without this playlist in the service, by moving this playlist's index and redrawing the
        // list.
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands this playlist to the service and starts its current index, passed
                    // as is even when it is -1.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);

                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio193858");
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While the service plays this playlist, prev and next go through it; otherwise
                // only the local index moves and the list is redrawn.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or null mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;

                    default:
                        return;
                }
                break;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service from the binder's reference, refreshes the controls and restarts
            // the blink when this playlist is paused.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null)
            {
                if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    if (blinkController != null)
                        blinkController.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();
                // A non-empty service list with the same identity is adopted, so screen and
                // service share one instance with one index and state. With no list or an empty
                // one, this playlist is handed to the service; a different non-empty list is left
                // alone.
                if (current != null && current.size() != 0)
                {
                    if (playlist.isSamePlaylist(current))
                    {
                        playlist = current;
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay then plays right away and is cleared, whatever the service
                // was doing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }

    };

    /**
     * Intent extra keys read in onCreate; AutoPlayTrack holds a playlist position, and absent
     * means -1.
     */
    private static final String AutoPlayTrackExtra = "AutoPlayTrack";
    private static final String FromNotification = "fromNotification";

}
