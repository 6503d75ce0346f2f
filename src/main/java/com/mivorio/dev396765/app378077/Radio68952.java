/*
 * Shows a list of radio tracks and drives playback of them through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies. The playlist is either built at once from
 * resource arrays or, when it can be expanded, loaded and expanded by the
 * Radio68952_PlaylistManager service, which answers with local broadcasts. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of that, so the
 * service fields and receivers are only live between the two. Player state changes arrive as
 * broadcasts and are applied to the control bar and the list. A per-track context menu opens a
 * track info dialog, shares a description, or sets the track as a ringtone, notification or alarm
 * sound after a permission flow. UI state is kept across recreation through the instance bundle
 * and two preference files.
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
 * Activity used to play generated Radio68952.
 */
public class Radio68952 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    /**
     * -1 marks the app name resource as not yet resolved; onCreate fills it through AppInfo, and
     * the share paths use it for the fallback "listening to" text when no track can be described.
     */
    int                             appNameResId        = -1;
    /**
     * Together with pendingTrackIndex, holds a set-as-sound request (a FILE_WRITE_* type and a
     * track index) while a permission dialog or the system settings screen is open. -1 means no
     * request, and every outcome path resets both to -1.
     */
    private int                     pendingType         = -1;
    private int                     pendingTrackIndex   = -1;
    private boolean                 playlistExpandable;     //  True if there is an associated playlist expansion
    private Playlist                playlist;               //  The associated playlist
    private LocalBroadcastManager   broadcastManager;       //  Used to listen to audio service status broadcasts
    private AudioServiceReceiver    receiver;               //  Used to listen to audio service status broadcasts
    private SetRingtoneReceiver     ringtoneReceiver;       //  Used to listen to ringtone set status broadcasts
    private PlaylistManagerReceiver playlistReceiver;       //  Used to listen to playlist manager status broadcasts
    protected RecyclerView          recyclerView;           //  The list that shows tracks
    protected LinearLayoutManager   layoutManager;          //  The layout manager managing the list
    private AudioService            audioService;           //  The bound audio playback service
    private AudioCacheService       audioCacheService;      //  The service used for downloading and caching files
    /**
     * Set to true in onStart before bindService returns, so it also stands for a bind in progress;
     * onStop unbinds whenever it is true.
     */
    private boolean                 cacheBound;             //  Indicates that we have bound to the AudioCacheService
    private View                    trackInfoView;          //  The view shown by the track info dialog
    /**
     * Read from the dialog's scroll view in onSaveInstanceState and applied again in
     * onPrepareDialog through a posted scrollTo, so the description keeps its scroll position
     * across rotation.
     */
    int                             trackInfoScrollY;       //  The current scroll position of the track info view
    String                          trackInfoTitle;         //  The info used to initialize the track info view after an orientation change
    String                          trackInfoAlbum;         //  The info used to initialize the track info view after an orientation change
    String                          trackInfoArtist;        //  The info used to initialize the track info view after an orientation change
    String                          trackInfoYear;          //  The info used to initialize the track info view after an orientation change
    String                          trackInfoShoutcast;     //  The info used to initialize the track info view after an orientation change
    String                          trackInfoDescription;   //  The info used to initialize the track info view after an orientation change
    /**
     * Put into the saved bundle as "GettingTrackInfo"; when it comes back non-null, onCreate asks
     * for a fresh playlist load (max age 0) instead of the one-day cache.
     */
    AudioItem                       pendingItem;            //  The audio item that is in the process of loading info
    private String                  statusText;             //  The current status text shown in the control bar
    /**
     * Holds whichever info loader onPrepareDialog started, so onDestroy and a cancel of the
     * progress dialog can cancel it.
     */
    TrackInfoTask2                  pendingTask;            //  The current task loading info
    /**
     * Written from a StreamInfoTask error callback and read by isNewHtml, hence volatile; a URL
     * stored here is not fetched again, and the saved bundle carries it across recreation.
     */
    volatile String                 lastBadHtml;            //  Remember last bad html url
    /**
     * Starting tint; applyTheme replaces it with the toolbar theme's primary color or a swatch
     * color and applies it to the controls.
     */
    private int                     tintColor = 0xDFFFFFFF;
    private boolean                 shareAllowed = true;
    /**
     * These three codes are both the type argument of setAsSound and the request code of the
     * storage permission request, so onRequestPermissionsResult can tell which sound type was
     * asked for.
     */
    private final static int        FILE_WRITE_RINGTONE = 1;
    private final static int        FILE_WRITE_NOTIFICATION = 2;
    private final static int        FILE_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int        WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private final static int        DIALOG_TRACK_INFO = 2;
    private final static int        DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids: onContextItemSelected dispatches on the group id, while the item id
     * carries the track index. onCreateTrackMenu adds items in the info, ringtone, notification,
     * alarm and share groups.
     */
    private final static int        RingtoneMenuGroupId = 1;
    private final static int        NotificationSoundMenuGroupId = 2;
    private final static int        AlarmSoundMenuGroupId = 3;
    private final static int        ShareMenuGroupId = 4;
    private final static int        TrackInfoMenuGroupId = 6;
    private final static int        PlayTrackFromCacheMenuGroupId = 11;
    private final static int        DownloadTrackMenuGroupId = 12;
    private final static int        CancelDownloadMenuGroupId = 13;
    private final static int        PlayTrackMenuGroupId = 14;
    private final static int        ResumeTrackMenuGroupId = 15;
    private final static int        PauseTrackMenuGroupId = 16;
    private final static int        StopTrackMenuGroupId = 17;
    private final static int        RestartTrackMenuGroupId = 18;
    private final static int        DeleteCacheMenuGroupId = 19;

    private static boolean          defaultFlag = true;
    /**
     * Used by isParentReachable to decide whether the parent activity can be navigated to.
     */
    private static ParentChecker    navigationHelper = new ParentChecker();

    private final static String ANALYTICS_TYPE = "Radio";

    /**
     * Derives the event name from ANALYTICS_TYPE: "Radio" lower-cased plus "_event" gives
     * "radio_event".
     */
    private static String analyticsEvent() {
        return ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    /**
     * Applies audio service broadcasts to the control bar and the list. Every broadcast is ignored
     * unless the service currently holds this activity's playlist, so another list's playback does
     * not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or names no PlaybackState, so the
                // service must send one of the enum names.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // A new track is starting: the title comes from the service, the blink stops,
                    // and the seek bar and time restart from zero.
                    case Preparing:
                        if (audioService != null)
                            setTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Once playing, syncPlayerState refreshes the time and schedules the
                        // once-per-second progress updates.
                        syncPlayerState();
                        updateControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // While paused the time label blinks through the blinker until playback
                        // resumes or stops.
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it is the "no track" text, which
                        // stays visible.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each track's play, pause or stop marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra feeds both the seek bar progress and TimeFormatter, so it
                // must be in the unit the seek bar's range and the formatter share.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A real text is blanked while the
                // service is stopped and the title shows something other than "no track", matching
                // the Stopped case above.
                if (nowPlayingString == null || nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingString = "";
                        }
                    }
                }
                setTitle(nowPlayingString);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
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
     * Reconciles the cache service's record for each playlist URI with the files on storage and
     * with the player's state, off the UI thread. The activity field must be set before execute,
     * as cacheConnection does. onStop cancels the task, and each loop checks isCancelled between
     * tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68952 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChange = false;
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            // Nothing is checked until both the playlist and the cache service are present.
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run. A track's cached flag is kept only while storage is readable
                // and its cached file still exists.
                String storageState = Environment.getExternalStorageState();
                // Storage is read once per run; when it is neither mounted nor mounted read-only,
                // every cached file counts as missing.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                boolean isPlaylistService = false;
                if (currentService != null) {
                    // When the service holds another playlist, an empty placeholder item stands in
                    // for the current one, so isCurrentItem is meant to stay false for all rows of
                    // this list.
                    isPlaylistService = playlist.isSamePlaylist(currentService.getPlaylist());
                    AudioItem currentItem = isPlaylistService ? currentService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean fileFound = false;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
                                // A track flagged as cached keeps the flag only if its file name
                                // is non-empty and the file exists under the cache service's path.
                                if (cachedItem.cached) {
                                    if (storageReadable && activity.audioCacheService != null) {
                                        String path = cachedItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedPath(path));
                                            if (file.exists()) {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    // Without the cached file, the cached flag is cleared.
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        hasChange = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.audioCacheService != null) {
                                        String path = cachedItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedPath(path));
                                            if (file.exists()) {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (fileFound) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChange = true;
                                }
                                CacheItem.CacheState itemState = cachedItem.state;
                                // Queued downloads are queued again when the network allows
                                // downloads, but only for downloadable items that are not live
                                // streams.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track of this playlist is set back to
                                    // STOPPED, so at most the current track shows as playing.
                                    if (!isPlaylistService || isCurrentItem == false) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChange = true;
                                    }
                                }
                            }
                            // The current track's status is copied from the service, streaming or
                            // playing or paused; this runs even for a URI the cache service has no
                            // record of.
                            if (isPlaylistService && isCurrentItem) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChange = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; playback markers are left
                    // untouched.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
                                if (cachedItem.cached) {
                                    boolean fileFound = false;
                                    if (storageReadable && activity.audioCacheService != null) {
                                        String path = cachedItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedPath(path));
                                            if (file.exists()) {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        hasChange = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = false;
                                    if (storageReadable && activity.audioCacheService != null) {
                                        String path = cachedItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCachedPath(path));
                                            if (file.exists()) {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (fileFound) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChange = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean result goes to onPostExecute, which refreshes the list only when a
            // record changed.
            return new Boolean(hasChange);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChange = (Boolean) result;
            // onPostExecute runs on the UI thread; a cancelled run or an unchanged cache leaves
            // the list alone.
            if (!isCancelled() && hasChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType      playerType = PlayerType.STREAM;
    private boolean         serviceBound = false;
    /**
     * These flags gate the ringtone, notification and alarm entries in onCreateTrackMenu and the
     * matching cases in onContextItemSelected; with false neither the entry nor the action is
     * available.
     */
    private boolean         ringtoneAllowed = false;
    private boolean         notificationAllowed = false;
    private boolean         alarmAllowed = false;
    private boolean         shareVisible = true;            //  True if share command is shown in toolbar
    private MenuItem        refreshItem;                    //  Menu item associated with playlist refresh status
    private boolean         refreshAnimating;               //  True if refresh progress should start once the menu item is ready
    private boolean         needRefresh;                    //  True if refresh menu item enabled
    boolean                 showingTrackInfo;               //  True if showing track info dialog
    private int             autoPlayTrack = -1;             //  Autoplay track specified by intent

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
     * failed load falls back to expanding, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service is told about the new list
                // only if it has no playlist or holds the same playlist as the old one, so
                // playback of another list is not replaced.
                boolean signalChange = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist starts with repeat off and the shuffle mode stored in
                // preferences, whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio68952_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current track into the new list before
                    // the rows are rebuilt, and the loaded list is saved back through the manager.
                    mergePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (signalChange) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the control bar is synced, and a paused track of this list
                    // makes the time blink again.
                    syncPlayerState();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt by expansion, which shows
                // the refresh spinner until PLAYLIST_EXPANDED or an ERROR arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean signalChange = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Same as the loaded case, except the manager saves the list itself
                // (expandPlaylist asks for saving after expanding), and the spinner stops even
                // when no playlist came back.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio68952_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    if (signalChange) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws if the status names no enum value; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
    }

    //  Carries the current track over to a freshly loaded playlist and hands it to the audio service.
    private void mergePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a playlist,
        // its playback state is copied to the new one; the new list is then handed to the service
        // in every case except the early return below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist that differs from the old one is adjusted only if it is the
                // same playlist as the new list; for any other list the method returns without
                // handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, by item
                    // first and then by URI; for example, a current item that moved from row 4 to
                    // row 2 is found at 2, and a URI that is no longer listed gives -1.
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
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes an empty playlist with the same path, source, modes and id through the manager's
     * static setter before the EXPAND request, then passes the resource array ids the manager
     * expands from and asks it to save afterwards. The result comes back as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio68952_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68952/radio_playlist_378077_396765_68952";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68952_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68952_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68952_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68952_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68952_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68952_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * "REPEAT_MODE"; commit writes synchronously. A null or empty description shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * The mode goes to both the local playlist and the service's playlist, which can be different
     * objects, and its name is stored under "PLAYLIST_MODE", where getPlaylistMode reads it back
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playback state and
     * the current track in the activity's private preferences; refreshList scrolls back to
     * "listIndex". This is a different file from the one getPrefs opens.
     */
    private void savePosition() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null && (editor = prefs.edit()) != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private SeekBar seekBar;
    private TextView titleView, timeView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * The named preference file holding the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode is chosen in order: stored preference, local playlist, service, then
     * SEQUENTIAL. A stored name that is no enum value makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode != null)
            return mode;
        if (playlist != null)
            return playlist.shuffleMode;
        if (audioService != null)
            return audioService.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate is expected to set the content view (see setContentView) before the
        // views below are looked up.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68952_activity_title);
        {
            // The control bar is inflated into the music_controls stub from radio_controls; the
            // stub is hidden if nothing was inflated.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(View.NO_ID);
                View vw = stub.inflate();
                if (vw == null)
                    stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only while null, and this activity handles their clicks in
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean reloadInfo = false;
        // appNameResId is resolved once per instance, and -1 marks it as unset.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // After recreation the dialog state, status text, spinner flags and the expandable flag
        // come from the bundle, so they are not computed again below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            reloadInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track index passed in the intent is played once the service connects or the list
            // refreshes; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading, the activity waits for its broadcast instead of
        // starting another load; a running expansion shows the spinner.
        if (Radio68952_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68952_track_types,
                        R.array.Radio68952_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio68952_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68952_track_types,
                    R.array.Radio68952_track_files);
            // An expandable playlist is loaded through the manager, accepting a saved copy up to
            // 86400000 ms (one day) old, or demanding a fresh one (age 0) when the track info
            // dialog was showing or loading.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || reloadInfo ? 0 : 86400000L);
            } else {
                // A plain playlist is built directly from the four resource arrays and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68952/radio_playlist_378077_396765_68952";
                builder = builder.fromResources(this,
                        R.array.Radio68952_track_files,
                        R.array.Radio68952_track_titles,
                        R.array.Radio68952_track_descriptions,
                        R.array.Radio68952_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.rotation = display.getRotation();
        // -1 makes applyTheme resolve the tint from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.action.LOAD",
                null,
                this,
                Radio68952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68952_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // "GettingTrackInfo" is written only while an info load is pending, so onCreate can tell
        // from its presence whether to restart it.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is sampled from the live dialog only while it shows; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the share text for one track. Example: title "Song", artist "Band", year "1999", no
     * album and no URL give "Song (Band, 1999)"; with a URL, a space and the URI follow. A track
     * without a title yields its URI alone, and a null item an empty description. A non-empty
     * result is wrapped in the listening_to string; an empty one is returned as it is.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended, so the shared text carries a link.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                desc = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Also records the text in statusText, which is saved in the bundle and compared against the
     * "no track" text elsewhere. titleView is looked up lazily because onStop and playTrack set it
     * to null.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager t = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (t == null)
            return true;
        return t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Updates the seek bar and time once and reposts itself after 1000 ms while the service
     * reports playing, so the chain ends by itself on pause or stop. A position of -1 is shown as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Does nothing unless the service holds this playlist. The title is set only while titleView
     * is null, that is before it has been looked up again, and pending updates are removed before
     * posting so that only one progress chain runs.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * On connect, the cache service is pointed at its current file, asked to load this activity's
     * cache file, and a CacheSyncTask is started to check the records against storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68952_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio68952.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadTask = null;
        }
    };

    private TrackInfoTask loadTask;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder that refers to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty copy of this playlist, that copy becomes
            // the local one and is put into the adapter, so rows reflect the service's live state.
            // A service with an empty playlist is given the local one; a different non-empty
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the intent is played now and consumed; otherwise a pending
                // autoplay starts track 0.
                if (autoPlayTrack >= 0) {
                    int track = autoPlayTrack;
                    playTrack(track);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    int track = 0;
                    playTrack(track);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cleared in onCreate and consumed by playerConnection and refreshList.
     */
    boolean autoPlayPending;    //  Autoplay of the first track is pending

    /**
     * Each tick flips the time label between visible and invisible; stop() is followed by setting
     * it visible again, so the label does not stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private Toast toast = null;
    private int accentTint = 0xDFFFFFFF;

    private int toolbarColor;

    private boolean timeBlinkVisible = false;

    private boolean retainingInstance;

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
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
     * Moves the local current index to pos, then takes the item from the adapter; with no item at
     * pos nothing is played. The playlist goes to the service, a play intent carries the index,
     * titleView is reset so the title is looked up again, and the service is bound if it is not
     * yet.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item == null)
            return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", pos);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Runs the storage permission flow before setting a track as a sound. With the permission, the
     * request is dispatched to setRingtone at once; without it, the request is kept in the pending
     * fields and the permission is asked for, with the type as request code, and
     * onRequestPermissionsResult finishes it.
     */
    private void setAsSound(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        boolean permissionOk = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionOk = false;
            // When a rationale should be shown, a confirm dialog comes first; OK requests the
            // permission with pendingType as code, while Cancel or dismissing clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener continueListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68952.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        continueListener, cancelListener);
                return;
            }
        }
        if (!permissionOk) {
            ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            return;
        }
        switch (type) {
            case FILE_WRITE_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case FILE_WRITE_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case FILE_WRITE_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the request pending and offers to open the system write-settings screen for this
     * package; the answer comes back through onActivityResult with WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener continueListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                continueListener, cancelListener);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for ringtones. Only when all pass is SetRingtoneService started
     * with the item, the playlist folder and the RingtoneManager type; each failure shows its own
     * toast.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68952_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen, a granted permission resumes the pending request
        // through setAsSound; a refusal drops it.
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. The
     * list scrolls back to the "listIndex" saved by savePosition, 0 when none is stored.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio68952);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        int selectedIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            selectedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(selectedIndex);
        }
        // samePlaylist is true when the service already holds this playlist. Autoplay starts only
        // when the player is stopped, or paused on another playlist, so a paused track of this
        // list is not restarted. The request is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and plays its current index; with no playlist
            // the index is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_TYPE, "Play", "Radio68952");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, showing
                // a toast for the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode counts
                // as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen, an expanded playlist is expanded again and a saved one is
        // loaded from a copy up to one day old; other statuses start no request.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68952_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * The manager takes the playlist through its static setter, which must happen before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.action.SAVE",
                null,
                this,
                Radio68952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68952_playlist.json");
        Radio68952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and player state are stored on each pause, so refreshList can scroll back
        // after a reload.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as a toolbar action when shareVisible is true and removed
        // otherwise.
        if (shareVisible) {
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
        // The refresh item is kept only when the playlist can be refreshed; a spinner requested
        // before the menu existed starts now that refreshItem is set.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    //  Starts the refresh progress now, or remembers to start it once the menu item exists.
    private void startRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        // refreshAnimating stays true only when there is no menu item yet, so onCreateOptionsMenu
        // starts the spinner later.
        refreshAnimating = refreshItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    // The share text is built from the service's now-playing text plus the URI of
                    // a remote current item, or from the local current item through describeItem.
                    // When both give nothing, the app name is used; for example a service with no
                    // track and no current index shares "listening to" with the app name.
                    String message = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null && trackItem.isRemote()) {
                            if (message.length() > 0)
                                message += " ";
                            message += trackItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeItem(currentItem);
                    }
                    if (message.length() == 0)
                        message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                {
                    savePosition(); //   Save current position, which is lost on list refresh
                    expandPlaylist();
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_TYPE, "Refresh", "Radio68952");
                    Analytics.trackEvent(ANALYTICS_TYPE, "Refresh", null);
                }
                break;
            // The repeat entries need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle entries change the mode but leave handled false, so the base class also
            // receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * -1 means resolve the tint from the toolbar theme's primary color; a theme that cannot be
     * resolved keeps the previous tint. The accent falls back to the tint when the theme has none.
     * The tint is then applied to the play, pause and stop icons and the title and time text.
     */
    private void applyTheme(int tintColor) {
        if (tintColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        this.accentTint = this.tintColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), this.tintColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(this.tintColor);
        title = (TextView) this.findViewById(R.id.time_current);
        if (title != null)
            title.setTextColor(this.tintColor);
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int rotation = -1;

    /**
     * Clears the pending load first, then builds the dialog texts on the handler's thread. With
     * real stream metadata, the song title is appended to the item title after two line separators
     * and the stream status and listener lines fill the shoutcast section; the empty stream info,
     * or null, shows only the playlist title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    String message = item.description;
                    String title;
                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
                        String lineSeparator = System.getProperty("line.separator");
                        title = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        shoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = message;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether this URI is the one that failed last.
                    Analytics.trackEvent(ANALYTICS_TYPE, "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URI or for the URL whose stream info last failed, so that URL is not
     * fetched again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showConfirmDialog(String title,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons; the listeners passed here switch on the button id to
        // tell OK from Cancel.
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio68952_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or when a bind is still starting, so a bind made in onStart or
        // playTrack is released even if the service has not connected yet.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and cleared, so onStart registers a fresh one.
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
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
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.setVisibility(View.VISIBLE);
        }
        if (blinker != null)
            blinker.stop();
        // The views are looked up again on next use; blink and refresh animation end with the
        // stop.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info load is cancelled and the service reference dropped before the activity
        // goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set while a bind is requested but not yet released, so onStart does not bind twice.
     */
    private boolean serviceStarting = false;

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds the audio service and the cache service once each, registers the three local
        // receivers if not yet registered, and syncs the control bar with what the service already
        // holds.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlayerState();
    }

    private CacheSyncTask cacheTask;

    /**
     * The pause button shows only while playing this playlist; in every other case the play button
     * shows instead.
     */
    private void updateControls(boolean playing) {

        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created with the activity, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    //region TrackMenuListener implementation

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TrackInfoMenuGroupId, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony())
                    menu.add(RingtoneMenuGroupId, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NotificationSoundMenuGroupId, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AlarmSoundMenuGroupId, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ShareMenuGroupId, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //endregion

    //region TrackClickListener implementation

    @Override
    public void onTrackClick(int index) {
        // Negative indices, such as an unset position, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        analyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_TYPE, "Play", "Radio68952");
    }

    //endregion

    //region onContextItemSelected override method

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 goes to the base class.
        int position = item.getItemId();
        Intent intent = null;
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case TrackInfoMenuGroupId:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only records the item and opens the progress dialog; onPrepareDialog
                        // starts the actual load from pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case RingtoneMenuGroupId:
                if (ringtoneAllowed) {
                    // Where system settings cannot be written, the write-settings screen is
                    // offered first and the flow resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setAsSound(FILE_WRITE_RINGTONE, position);
                    } else {
                        requestWriteSettings(FILE_WRITE_RINGTONE, position);
                    }
                }
                break;
            case NotificationSoundMenuGroupId:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(FILE_WRITE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(FILE_WRITE_NOTIFICATION, position);
                    }
                }
                break;
            case AlarmSoundMenuGroupId:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(FILE_WRITE_ALARM, position);
                    } else {
                        requestWriteSettings(FILE_WRITE_ALARM, position);
                    }
                }
                break;
            case ShareMenuGroupId:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // An item that cannot be described falls back to the app name, as in
                            // the toolbar share.
                            String message = describeItem(selectedItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case PlayTrackMenuGroupId:
            case ResumeTrackMenuGroupId:
                playTrack(position);
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_TYPE, "Play", "Radio68952");
                break;
            case CancelDownloadMenuGroupId:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case DownloadTrackMenuGroupId:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only downloadable non-stream items are queued, through the bound cache
                        // service or, when unbound, by a DOWNLOAD intent with autoplay off.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case PlayTrackFromCacheMenuGroupId:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Plays a track after the cache service has downloaded it. The play
                            // intent carries the index, player type, playlist id, manager prefix
                            // and a PendingIntent to reload the playlist file, so the service can
                            // rebuild the list. Each PendingIntent gets its own request code from
                            // IdGenerator, so different tracks do not share one.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playTrackIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                            playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id);

                            playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68952_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio68952_PlaylistManager.createLoadIntent(this, "Radio68952_playlist.json");
                            playTrackIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent =
                                    PendingIntent.getService(this, requestCode,
                                            playTrackIntent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    // The bound service downloads and fires the play intent
                                    // itself; without it a DOWNLOAD intent with autoplay on
                                    // carries the same play intent.
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    //  If AudioCacheService isn't available then play the cached item anyway. It will first try to download,
                                    //  then play if downloaded.
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(ANALYTICS_TYPE, "Play", "Radio68952");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case DeleteCacheMenuGroupId:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes through the bound service or, when unbound, a DELETE
                            // intent with the URI.
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case PauseTrackMenuGroupId:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track.
                    boolean ok = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position);
                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case StopTrackMenuGroupId:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean ok = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position);
                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case RestartTrackMenuGroupId:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // For the current track the player is released and the stored progress reset
                    // to 0; for any other row only the progress is reset. Rows redraw when either
                    // happened.
                    boolean ok = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position);
                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    //endregion

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //region onCreateDialog override method

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and back both clear showingTrackInfo, so the dialog is not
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running load and drops the pending
                // item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    //endregion

    //region onPrepareDialog override method

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track info dialog, or starts loading the info behind the progress dialog.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream status, description) is shown with its
            // heading and divider only when its text is non-empty; the title falls back to the "no
            // title" string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String displayTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(displayTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView vw = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (vw != null) {
                            // The scroll is posted so it runs after the text has been laid out.
                            vw.post(new Runnable() {
                                @Override
                                public void run() {
                                    vw.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream info from the URL unless that URL failed last, in
                // which case the playlist info is shown at once.
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 result) {
                                showTrackInfo(item, (TrackMetadata2) result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed URL is remembered so the next request for it skips the
                                // fetch.
                                lastBadHtml = url;
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    }
                } else {
                    pendingItem = item;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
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

                    // Asset tracks are opened from the app's assets, with the playlist folder as
                    // prefix when it is non-empty; for example folder "music" and URI "a.mp3" open
                    // "music/a.mp3". Other tracks are read by RemoteInfoTask from their URI.
                    if (item.isAsset()) {
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callback);
                        pendingTask = metadataLoadTask;
                        try {
                            String fileName = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path))
                                fileName = path + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            metadataLoadTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //  Fall back to the info stored in the playlist
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item the progress dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio68952.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent(ANALYTICS_TYPE, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    //endregion

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title color of -1 leaves the control bar background unchanged; the body color becomes
        // the tint, and -1 there means resolve from the theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyTheme(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
        //  Intentionally does not call the base implementation.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the FILE_WRITE_* type, and the granted case sets the pending track
        // as that sound type. The pending request is cleared afterwards whatever the outcome.
        switch (requestCode) {
            case FILE_WRITE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_WRITE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_WRITE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }
}
