/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView with play, pause and stop
 * controls and drives playback through a bound audio service. The playlist is either built at once
 * from resource arrays or loaded and expanded by a playlist manager service. The manager's
 * results, like the audio service's state and position changes, come back as local broadcasts that
 * update the list, buttons, title and time label. A background task matches each cache record
 * against the files on storage and against the item the audio service is playing. Context menu
 * entries open track info dialogs, set ringtones through a permission flow, share, and manage
 * cached downloads. Service bindings and receivers are set up in onStart and torn down in onStop.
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

public class Radio68929 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean loggingEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady when the swatch supplies a background other than -1, and painted
     * onto the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the receiver compares it with the no_track string
     * to decide whether a stop or late metadata should blank the title.
     */
    private String statusText;
    /**
     * Obtained from the binder in onServiceConnected and cleared only in onDestroy, so it stays
     * set across onStop. Until the first connection it is null, and nearly every method that
     * touches playback checks for that.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are created and registered in onStart and unregistered and nulled
     * in onStop, so null doubles as "not registered" and prevents double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and set again when the connection
     * arrives; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when dialog 2 is created, refilled by onPrepareDialog on each show, and read
     * by onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, saved with the state and reapplied by a posted
     * scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by the metadata callback or showTrackInfo just before
     * dialog 2 is shown, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable under "GettingTrackInfo", and
     * a non-null value after restore makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup task for dialog 3; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask2 pendingTask;

    /**
     * Holds the URL that the StreamInfoTask error listener last reported. isNewBadHtml compares
     * against it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it, and it is kept in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoplay track is set, the next service connection or adapter
     * update plays track 0. It is cleared once handled.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate from the audio_main layout; later methods call getAdapter on it without a
     * null check, so it must exist once onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in onCreateOptionsMenu when refreshActionNeeded is true. It is null
     * before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred start flag: when startRefreshProgress runs before the menu exists, this records the
     * request so onCreateOptionsMenu can start the progress. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressActive;
    /**
     * Whether the refresh item stays in the options menu. It becomes true when the playlist is
     * expandable and is kept in the saved state.
     */
    private boolean refreshActionNeeded;

    /**
     * True while dialog 2 should show content. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog refuses to fill the view when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. Manager broadcasts can replace it, and onServiceConnected can swap it
     * for the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private TrackInfoTask trackInfoTask;
    /**
     * May be absent from the layout and is nulled in onStop. The progress updater and position
     * broadcasts then update only the time label, and a Stopped broadcast looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Request kept while a permission is being asked for
    private int pendingPermissionRequest = -1;
    // Track index kept while a permission is being asked for
    private int pendingPermissionTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the colour of the title and time text.
     * applyThemeColor replaces this initial value.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Derived from the theme's accent in applyThemeColor, falling back to themeColor.
     */
    private int themeAccentColor = 0xdfffffff;
    // Service binding
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued. Together with serviceBound it stops onStart from binding twice
     * while a connection is pending, and it lets onStop unbind even if onServiceConnected never
     * ran.
     */
    private boolean bindRequested = false;
    // Ringtone options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Each flag gates both adding its context menu entry in onCreateTrackMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility that the blink runnable applies on its next tick; it is flipped after each use.
     */
    private boolean timeVisible = false;
    /**
     * Resolved through AppInfo in onCreate while still -1; used to name the app in the fallback
     * share text.
     */
    int appNameResId = -1;

    /**
     * A Handler created with no arguments binds to the thread that builds the activity, the main
     * thread, so task callbacks post dialog changes and toasts through it to run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Current orientation
    private int displayRotation = -1;
    // Autoplay
    private int autoPlayTrack = -1;

    /****************************************
     * Blinks the current time while paused
     ****************************************/
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        // Each tick applies timeVisible to the time label and then flips it, so successive ticks
        // alternate the label between visible and invisible.
        @Override
        public void run() {

            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /*********************************************************************
     * Update the SeekBar so it follows in sync with the actual position.
     *
     * Updates once per second.
     *******************************************************************/
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and shows it. A position of -1 shows "0:00", while the bar
        // itself is given the raw value. The runnable reposts itself on the bar, or on the time
        // label when there is no bar, only while the service is playing, so the loop ends on pause
        // or stop. onStop removes it from both views.
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posting on the same view that onStop clears is what lets onStop cancel the
                    // loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With no SeekBar, setCurrentTimeText has just looked up currentTimeView,
                        // and the loop continues on that view.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /****************************************
     * Connect to play service
     ****************************************/
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on every (re)connection. It adopts the service, refreshes the controls, then
        // reconciles playlists and consumes any pending autoplay request.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef is dereferenced with get(), so audioService can come back null; the steps
            // below check it before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Correct UI state
            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {

                // The service was already paused when this screen connected, so the blink timer is
                // stopped here as the Paused broadcast would do.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                    if (blinkAnimator != null) {
                        blinkAnimator.stop();
                    }
                }
            }

            // Autoplay
            if ((playlist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist is adopted, so the
                // activity, adapter and service share one object with one current index and state.
                // A null or empty service playlist gets ours. A different non-empty playlist is
                // left playing untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Tell the service about the playlist so it can use it to maintain state
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes priority over autoPlayPending.
                // Both are cleared here so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /***************************************
     * AudioCache
     ***************************************/

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // The cache file is set and its load requested before the sync task starts. The task reads
        // every activity field through its radio reference, so that reference must be assigned
        // before execute.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Set up cache file
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68929_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio68929.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache connection clears trackInfoTask along with the bound flag.
            trackInfoTask = null;
        }
    };


    /***************************************
     * Receiver for cache service.
     ***************************************/

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * onReceive ignores every intent it gets.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*****************************************************************
     * Background task to sync the list with the cache state.
     ******************************************************************/

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; doInBackground and onPostExecute reach the
         * playlist, services and list through it.
         */
        Radio68929 radio;

        @Override
        protected Object doInBackground(Object[] params) {

            // Becomes true whenever a cache record is changed, so onPostExecute redraws the list
            // only when something changed.
            boolean needsUpdate = false;

            // The playlist and service are read once, so the whole loop works on the objects
            // present when the task started, even if the activity replaces them meanwhile.
            final Playlist playlist = radio.playlist;
            AudioService currentService = radio.audioService;
            if ((playlist != null) && (radio.audioCacheService != null)) {

                final String storageState = Environment.getExternalStorageState();
                // Mounted or mounted read-only both count as readable; any other state makes every
                // file check below fail.
                final boolean isStorageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Read once for the whole pass; it gates re-queuing of QUEUED items.
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                final AudioCacheService cacheService = radio.audioCacheService;

                // With a connected service the pass also corrects playing, streaming and paused
                // marks. Without one, only the file checks run.
                if (currentService != null) {
                    // Gather audio service information so we can update item state
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When another playlist is playing, the placeholder from AudioItem.empty()
                    // stands in as the playing item, and isCurrentItem below is computed against
                    // it.
                    final AudioItem playingItem = isPlayingThisPlaylist ? currentService.getCurrentItem() : AudioItem.empty();

                    final int nItems = playlist.size();

                    for (int i = 0; i < nItems; i++) {

                        // Checked before each item, so a cancel from onStop stops the pass at the
                        // next item boundary.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {

                            String url = item.uri;

                            final boolean isCurrentItem = item.isSameAs(playingItem);

                            // Items without a cache record skip the file, queue and stale-status
                            // checks but can still be marked as the playing item below.
                            if (cacheService.hasItem(url)) {

                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                // If cached we need to confirm the file is still there
                                if (cacheItem.cached) {

                                    // The file counts as available only while storage is
                                    // readable. With storage unreadable, every item flagged
                                    // cached is unflagged here.
                                    boolean isCached = isStorageReadable && radio.isCachedFileAvailable(cacheItem.fileName);

                                    if (!isCached) {
                                        cacheService.setItemCached(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Check if the downloaded file still exists
                                    boolean isCached = isStorageReadable && radio.isCachedFileAvailable(cacheItem.fileName);
                                    if (isCached) {
                                        cacheService.setItemCached(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                // The state is read from the CacheItem fetched above, after any
                                // status calls just made for it.
                                CacheItem.CacheState state = cacheItem.state;

                                // Re-queuing needs downloads to be allowed now. Live streams and
                                // items that are not downloadable are skipped even when their
                                // record says QUEUED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queue up downloads again
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {

                                    // Only the current item may stay marked as playing
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // Make sure the currently playing item is marked appropriately
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (currentService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {

                    // No service is connected, so only the stored file flags are checked against
                    // storage; play states are left alone.
                    final int nItems = playlist.size();

                    for (int i = 0; i < nItems; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        String url;

                        if (item != null) {

                            url = item.uri;

                            if (cacheService.hasItem(url)) {

                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                CacheItem.CacheState state = cacheItem.state;

                                // If cached we need to confirm the file is still there
                                if (cacheItem.cached) {
                                    boolean isCached = isStorageReadable && radio.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isCached) {
                                        cacheService.setItemCached(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (state == CacheItem.CacheState.DOWNLOADED) {

                                    // Check if the file still exists
                                    boolean isCached = isStorageReadable && radio.isCachedFileAvailable(cacheItem.fileName);
                                    if (isCached) {
                                        cacheService.setItemCached(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }

            } else if (playlist != null) {

                AudioCacheService cacheService = radio.audioCacheService;
            }

            // Returned boxed, because the raw AsyncTask signature passes an Object to
            // onPostExecute.
            Boolean doUpdate = new Boolean(needsUpdate);
            return doUpdate;
        }

        @Override
        protected void onPostExecute(Object completion) {

            Boolean doUpdate = (Boolean) completion;

            // Runs on the UI thread and redraws the whole list only when the pass was not
            // cancelled and changed at least one record.
            if (!isCancelled() && doUpdate && (radio.recyclerView != null)) {

                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /*****************************************************************
     * Broadcast Receiver
     ******************************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts only while the service holds this screen's playlist, so broadcasts about another
         * playlist leave this screen alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only update for changes to our playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must name a PlaybackState constant, because it goes straight to
                // valueOf. The PLAYER_TYPE extra is read but its value is not used.
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateText)) {

                    // Preparing shows the service's now-playing text, shows the controls as
                    // playing, and resets the bar and label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop blinking and show the time
                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again before being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop blinking and show the time
                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it currently shows something other than
                        // the no_track message, so that message survives a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress loop that stops
                        // rescheduling itself while not playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking and show the time
                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Stop blinking and show the time
                        if (blinkAnimator != null) {
                            blinkAnimator.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the list so the current item is highlighted
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra counts as 0, which the label shows as the start of
                    // the track.
                    int threadPositionMsecs = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(threadPositionMsecs);
                    setCurrentTimeText(TimeFormatter.format(threadPositionMsecs));

                } else {
                    int positionMsecs = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(positionMsecs));
                }

            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track message. Example: after a stop with
                // the title showing "Song A", a late "Song B" arrives, the service reports
                // Stopped, and the title is blanked instead of showing "Song B".
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {

                    // Metadata can arrive after the stream has stopped
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do for track changes

            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");

                // A missing error message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*****************************************************************
     * Broadcast Receiver
     ******************************************************************/

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone-service actions return without changing anything.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /*****************************************************************
     * Broadcast Receiver for the playlist manager
     *****************************************************************/

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies results from the playlist manager: load and expansion results replace the
         * playlist, a failed load triggers an expansion, and expansion errors end the refresh
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced. It is true when the service
                // holds no playlist or holds the same playlist as the one being replaced.
                boolean replacedAudioServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Re-apply repeat and shuffle
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is always reset to OFF. Shuffle comes from the stored preference first,
                // and its fallbacks still read the old playlist because the field has not been
                // replaced yet.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                // Get the playlist
                Playlist loadedPlaylist = Radio68929_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new playlist while carrying over its current track
                    // index and playback state. When the service playlist was empty or absent, the
                    // block below sets it once more.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // The loaded playlist is saved straight back through the manager under the
                    // same file name.
                    savePlaylist();

                    // If the new playlist replaced an old one in the audio service then update it
                    if (replacedAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI now after playlist update
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {

                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                            if (blinkAnimator != null) {
                                blinkAnimator.stop();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Build the playlist if none could be loaded
                expandPlaylist();

            } else if ("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same reconciliation as a load, except the expanded playlist is not saved from
                // here and the refresh progress is stopped afterwards.
                boolean replacedAudioServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Re-apply repeat and shuffle
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                // Get the playlist
                Playlist expandedPlaylist = Radio68929_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // If the new playlist replaced an old one in the audio service then update it
                    if (replacedAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when the manager returned no playlist, so a finished expansion
                // always clears the indicator.
                stopRefreshProgress();

            } else if ("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do once saved
            } else if ("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status name must match a PlaylistStatus constant for valueOf. Only an
                // expansion error ends the refresh progress; save and load errors are ignored.
                String statusCode = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // If error expanding kill any progress
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /*****************************************************************
     * Hands a new playlist to the audio service, keeping its current track
     *****************************************************************/

    private void syncServicePlaylist(Playlist insertPlaylist) {

        // Does nothing without a service or a playlist. With no service playlist it hands
        // insertPlaylist over directly. With a service playlist of a different identity it returns
        // without handing anything over, so the service keeps playing its own list.
        if ((audioService != null) && (insertPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepare();

                // The match test uses the playlist field rather than insertPlaylist. Every shown
                // caller passes that field, so both name the same object.
                if (!servicePlaylist.matches(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(insertPlaylist)) {
                        return;
                    }

                    // If the service's own index still points at its current item, that index is
                    // reused unchanged in the new playlist. Otherwise the new playlist is searched
                    // by object, then by URI. Example: service index -1 with the current item's
                    // URI at position 6 of insertPlaylist gives index 6.
                    int insertIndex = servicePlaylist.getCurrentIndex();
                    if ((insertIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(insertIndex), audioService.getCurrentItem())) {

                        AudioItem currentServiceItem = audioService.getCurrentItem();

                        if (currentServiceItem != null) {
                            // Match by object first, then by URL
                            insertIndex = insertPlaylist.indexOf(currentServiceItem);
                            if (insertIndex == -1) {
                                insertIndex = insertPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            insertIndex = -1;
                        }
                    }

                    // An index that is not valid in the new playlist, such as -1 when the item was
                    // not found, leaves its current index unchanged.
                    if (insertPlaylist.isValidIndex(insertIndex)) {
                        insertPlaylist.setCurrentIndex(insertIndex);
                    }
                }
                // The service's playback state is copied so rows drawn from this playlist show the
                // same state the service has.
                insertPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(insertPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {

        // A negative index from the adapter means no row, and the click is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68929");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {

        // Make sure the item is in range so we can get context info from it
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Specific track title is the header
        AudioItem playlistItem = playlist.getItem(trackIndex);

        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            // The track info entry is added only when the item exists; otherwise the header falls
            // back to a generic title.
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {

            // The ringtone entry also needs telephony; notification, alarm and share need only
            // their own flags.
            boolean hasPhoneService = hasPhoneService();

            if (hasPhoneService) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // -1 means no background colour was found, so the controls keep their current background.
        // The text colour still goes to applyThemeColor, where -1 means "resolve from the theme".
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Also apply to the controls background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68929_activity_title);
    }

    /*****************************************************************
     * Called when the activity is first created.
     *****************************************************************/

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets up the controls and list, restores the saved fields, then either starts a manager
        // load or builds the playlist at once, depending on whether the playlist is expandable and
        // whether the manager is already loading.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68929_activity_title);

        // Inflate the control ViewStub - this holds all the controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, ViewStub leaves the inflated view's own id in place instead of giving it
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; later recreations of the same instance would keep the value.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Saved settings
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {

            // A saved pending item sets the local showTrackInfo, which together with
            // showingTrackInfo chooses the playlist age limit below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown straight away, before any service connection refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The default of -1 means no autoplay; the "fromNotification" extra is read without
            // using the result.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load or regenerate the playlist
        if (!Radio68929_PlaylistManager.isLoading(this)) {

            // Figure out if we can expand the playlist
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio68929_track_types,
                    R.array.Radio68929_track_files);

            if (playlistExpandable) {

                refreshActionNeeded = true;

                // Reload any saved playlist unless it is older than a day; always while showing track info
                long maxAge = (!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L;

                loadPlaylist(maxAge);

            } else {
                // Just build the playlist, no need for a task
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68929/radio_playlist_378077_396765_68929";
                builder = builder.fromResources(
                        this,
                        R.array.Radio68929_track_files,
                        R.array.Radio68929_track_titles,
                        R.array.Radio68929_track_descriptions,
                        R.array.Radio68929_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolvePlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                updateAdapter();
            }
        } else {
            // After recreation the saved expandable and refresh flags are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                // Figure out if we can expand the playlist
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio68929_track_types,
                        R.array.Radio68929_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // The indicator is restarted for an expansion still running; the PLAYLIST_EXPANDED
            // broadcast or an expansion error later stops it.
            if (Radio68929_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadBanner(this, bannerLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the primary colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the list scroll position, playback state and current index to the activity
        // preferences each time the screen is paused.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {

        // The pending lookup is cancelled and dropped so its callback cannot post dialog work for
        // this instance.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        // The blink runs while playing, so it is stopped here.
        if (blinkAnimator != null) {
            // Stopping the blink timer here ends its ticks together with the activity.
            blinkAnimator.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained before the base class supplies the retained
        // object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected Dialog onCreateDialog(int id) {

        // Id 2 is the track info dialog, whose content is filled in onPrepareDialog. Id 3 is the
        // progress dialog, whose preparation starts the lookup.
        switch (id) {

            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Use dialog with custom content view
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both dismissal paths clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task and remove the dialog
                        if (pendingTask != null) {
                            // Removing dialog 3 rather than dismissing it means the next
                            // showDialog(3) creates it again and onPrepareDialog starts a fresh
                            // lookup. Nothing happens when no task is pending.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // For id 2 it copies the stored strings into the view. For id 3 it starts the metadata
        // lookup for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Returns before touching the view when the flag was cleared or the view was never
            // inflated.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView tv;
            View header;
            View spacer;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or null title shows the track_has_no_title text.
                tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist Section
            header = trackInfoView.findViewById(R.id.artist_heading);
            spacer = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each of the five sections follows one rule: a non-empty value shows its heading,
            // divider and text, and an empty or null value hides all three.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }

            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Album Section
            header = trackInfoView.findViewById(R.id.album_heading);
            spacer = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }

            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Year Section

            header = trackInfoView.findViewById(R.id.year_heading);
            spacer = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }

            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            // Shoutcast Section

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            spacer = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // Description Section

            header = trackInfoView.findViewById(R.id.description_heading);
            spacer = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Restore scroll
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (spacer != null) {
                    spacer.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {

            // Reads the item stored by the track info menu action; it is null after a cancel, and
            // the else branch then reports no selected track.
            final AudioItem playlistItem = pendingTrackItem;

            if (playlistItem != null) {

                if (playlistItem.type.isLiveStream()) {

                    // A live stream gets a network lookup only when its URL differs from the last
                    // one the error listener reported. Example: a lookup for URL U fails, so the
                    // next request for U skips the network and shows the title-only dialog.
                    boolean isNewBadHtml = isNewBadHtml(playlistItem.uri);

                    if (isNewBadHtml) {

                        // Look up the stream metadata
                        pendingTrackItem = playlistItem;

                        StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 info) {
                                showTrackInfo(playlistItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = url;
                            }
                        };
                        pendingTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) pendingTask).execute(new String[]{playlistItem.uri});
                    } else {
                        showTrackInfo(playlistItem, TrackMetadata2.getEmptyStreamInfo());
                    }
                } else {
                    // Read the metadata of the file

                    pendingTrackItem = playlistItem;

                    // Called with the loaded metadata. It clears the pending state and swaps the
                    // progress dialog for dialog 2; null metadata leaves artist, album and year
                    // empty.
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = playlistItem.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = playlistItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                        }
                    };

                    if (playlistItem.isAsset()) {

                        pendingTask = new MetadataLoadTask(listener);

                        try {
                            String path = playlistItem.uri;
                            // Asset paths are joined to the playlist folder when it is non-empty.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            ((MetadataLoadTask) pendingTask).execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio68929.this.removeDialog(3);
                                        if (playlistItem != null) {
                                            Toast.makeText(Radio68929.this, getString(R.string.error_reading_track_metadata, playlistItem.title), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(Radio68929.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                            }
                        }
                    } else {

                        // Items that are not assets go to RemoteInfoTask with their URI, and it
                        // reports through the same callback.
                        pendingTask = new RemoteInfoTask(listener);
                        ((RemoteInfoTask) pendingTask).execute(new String[]{playlistItem.uri});
                    }
                }
            } else {
                // Reached after a cancel or a restore with no pending item; the empty progress
                // dialog is removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio68929.this.removeDialog(3);
                            Toast.makeText(Radio68929.this, R.string.no_selected_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is forced to show as an action with its icon; otherwise it is
        // removed from the inflated menu.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when needed, and a progress start deferred by
        // startRefreshProgress is replayed now that the item exists.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;

        switch (item.getItemId()) {

            case R.id.share:

                String shareText = "";

                // The text comes from the service's now-playing text plus the item's URL when
                // remote, and otherwise from the playlist's current item. Example: now-playing
                // "Song" on a remote item with URL U gives the listening_to text for "Song", a
                // space, then U.
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildShareText(audioItem);
                }

                // With nothing built, the text falls back to the listening_to message with the
                // app's name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Radio68929.this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                consumed = true;
                break;

            // Audio
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle cases leave consumed false, so the item is also offered to the base
                // class after the mode has been set.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // Saving first stores the current index and scroll, so the expanded playlist can
                // resume from the same place.
                savePlaylistState(); // Save so we start where we are
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68929");
                Analytics.trackEvent("Radio", "Refresh", null);
                consumed = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio68929.this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }

        // Items this switch did not consume go to the base class, whose answer is returned.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }


    /***********************************************************************
     * This gets called when the user has selected an option from the context menu
     ***********************************************************************/

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the track index
        int trackIndex = item.getItemId();

        // Item will be -1 if it came from the options menu
        if (trackIndex != -1) {

            // The item id is the track index and the group id is the action, matching the entries
            // built in onCreateTrackMenu. An id of -1 or an unknown group goes to the base class.
            switch (item.getGroupId()) {

                case 6: // Track info

                    if (playlist != null) {

                        AudioItem playlistItem = playlist.getItem(trackIndex);

                        if (playlistItem != null) {

                            playlistItem.type.isLiveStream();

                            // Only the item is stored; showing dialog 3 triggers onPrepareDialog,
                            // which starts the lookup for it.
                            pendingTrackItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:

                    if (ringtoneAllowed) {
                        // Each sound type needs write-settings access first. Without it, the user
                        // is sent to the system settings screen, and onActivityResult with code 50
                        // resumes the request.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:

                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:

                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:

                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {

                                String shareText = buildShareText(audioItem);

                                // If the share text couldn't be built, create a default message from the app name
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Radio68929.this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live streams cannot be cached
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // PendingIntents built from otherwise equal intents are not reused for
                            // one another.
                            int requestCode = IdGenerator.next();

                            Playlist cachePlaylist = playlist;
                            String title = audioItem.title;

                            // This PLAY intent for the audio service is wrapped in a PendingIntent
                            // and handed to the cache service, to fire once the download allows
                            // playback.
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                            if (cachePlaylist != null) {
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68929_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                            }

                            // Lets the service reload the playlist before playing
                            Intent loadIntent = Radio68929_PlaylistManager.createLoadIntent(this, "Radio68929_playlist.json");

                            // A second PendingIntent wraps a manager load of this screen's
                            // playlist file, so the service can reload the playlist before it
                            // plays.
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0));

                            PendingIntent cachePendingIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);

                            if (cachePendingIntent != null) {

                                // A bound cache service gets the download call directly. Otherwise
                                // the cache service is started with a DOWNLOAD intent that carries
                                // the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, cachePendingIntent);
                                } else {
                                    Intent queueIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    queueIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", cachePendingIntent);
                                    startService(queueIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio68929");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Queue to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Queues without autoplay; live streams and items that are not
                        // downloadable are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent queueIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // Play

                    playTrack(trackIndex);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68929");
                    break;

                case 16: // Pause
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaylistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean matchingCurrentIndex = isThisPlaylistRunning && playlist.isCurrentIndex(trackIndex);
                        if (isThisPlaylistRunning && matchingCurrentIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaylistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean matchingCurrentIndex = isThisPlaylistRunning && playlist.isCurrentIndex(trackIndex);
                        if (isThisPlaylistRunning && matchingCurrentIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: // Reset
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaylistRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean indexMatchesCurrentTrack = isThisPlaylistRunning && playlist.isCurrentIndex(trackIndex);
                        boolean updateList = false;
                        // For the current track the player is released and its stored progress
                        // zeroed. For any other track only the progress is zeroed, and only when
                        // the cache service is bound. The list is redrawn after either change.
                        if (isThisPlaylistRunning && indexMatchesCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Remove from cache
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            // Deletes through the bound cache service, or starts it with a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent removeIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Do not consume if we can't handle it
                    return super.onContextItemSelected(item);
            }
        } else {
            // Do not consume if we can't handle it
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on return. EXPANDED status expands again, SAVED
        // reloads under the one-day limit, and any other status leaves the playlist alone.
        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Radio68929_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onStart() {

        super.onStart();

        podcastMode = PodcastPreferences.getPlayerType(this);

        // The two flags keep a second bind from being issued while one is pending or active.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Cause service to start running if not already
            Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // The flag comes from bindService's return value, so a failed bind leaves it false and
            // onStop will not unbind.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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

            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }

        // audioService is not cleared in onStop, so this call can use the reference from an
        // earlier connection before the new one arrives.
        updatePlaybackUi();
    }


    @Override
    protected void onStop() {

        super.onStop();

        // Save the playlist, duplicates are ignored
        if (playlistExpandable && !Radio68929_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task holds the activity through its radio field; cancelling it ends the pass at
        // the next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, so a request issued in onStart is
        // always paired with an unbind here.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater may be posted on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping these references makes setTrackTitle and the Stopped handler look the views up
        // again. A null title view is also what lets updatePlaybackUi reset the title.
        trackTitleView = null;
        seekBar = null;

        // Clears any deferred progress flag and collapses the refresh action.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Saved settings are restored in onCreate()
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when present; onCreate treats its presence as a track
        // info lookup in progress.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the stored value is left out of the bundle and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Every key here must match the one onCreate reads back.
        savedInstanceState.putString("StatusText", statusText);
    }

    /*****************************************************************
     * User has clicked on one of the controls
     *****************************************************************/

    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            if (viewId == R.id.play) {

                // Play pushes this playlist to the service and requests its current index; with no
                // playlist it sends a null playlist and index 0.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio68929.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68929");
                }

            } else if (viewId == R.id.pause) {

                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio68929.this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio68929.this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {

                // When the service is playing this playlist it moves tracks itself. Otherwise only
                // the local selection moves, and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio68929.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Not playing this playlist, just move the selection back one
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio68929.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio68929.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Not playing this playlist, just move the selection forward one
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio68929.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Toggle mode
                if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if ((playlist != null) && (playlist.repeatMode != null)) {
                    repeatMode = playlist.repeatMode;
                }

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a
                // playlist with repeat OFF moves to ONE_TRACK and shows repeating_current_song. A
                // null mode is treated as OFF.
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
                }
            }
        }
    }

    private boolean canWriteSettings() {

        // Before Android 6.0 writing system settings needs no runtime grant, so the answer stays
        // true.
        boolean allowed = true;

        // Writing system settings needs explicit permission from Android 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    private void setRingtoneWithPermission(int settingType, int position) {

        // Save the request so it can be resumed once the permission is granted
        pendingPermissionRequest = settingType;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(Radio68929.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            int permissionSetting = settingType;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio68929.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // The setting type doubles as the permission request code, so
                                // onRequestPermissionsResult maps codes 1 to 3 back to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Radio68929.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Permission not granted, drop the request
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });

            } else {
                // Request the permission directly, the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(Radio68929.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionSetting);
            }

        } else {

            // Permission is already available
            switch (settingType) {

                case 1:
                    setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset settings
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettingsPermission(int settingType, int position) {

        // Save the request so it can be resumed once the permission is granted
        pendingPermissionRequest = settingType;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for this app's write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings screen for this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, 50); // returns to onActivityResult
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Drop the request
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, clickListener).setNegativeButton(R.string.cancel_button, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Codes 1 to 3 are the setting types from setRingtoneWithPermission, and the track index
        // comes from pendingPermissionTrack. Both pending fields are cleared after the switch for
        // every code, including codes passed on to super.
        switch (requestCode) {

            case 1:
                // A denial or an empty result array does nothing here, but the pending request is
                // still cleared below.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset settings
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen
        if (requestCode == 50) {

            // Settings access is checked again because the user may have left the screen without
            // granting it.
            boolean allowed = canWriteSettings();

            if (allowed) {
                // Granted access re-enters setRingtoneWithPermission, which next checks storage
                // permission. Both pending values must still be set.
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                // Reset settings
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

    private static String getAnalyticsEvent() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /****************************************
     * Radio AudioItem Playlist Methods
     ****************************************/
    private void setCurrentTimeText(String timeText) {

        // The label is looked up on first use and cached, so a missing view just skips the text.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The playlist index is set first, then the item is read from the adapter at the same
            // index. Without an adapter item or a service, only the index changes.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
        AudioItem playlistItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (playlistItem != null) {

            if (audioService != null) {
                // Tell the service about the playlist so it can use it to maintain state
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio68929.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);

                // Nulling the title view makes the following updatePlaybackUi take the title from
                // the service.
                trackTitleView = null;

                // When not bound, the play intent doubles as a bind request, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {

        // The text is recorded first, so it is saved and compared even when the title view is
        // absent.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void showToast(String message) {

        // Empty or null messages are ignored; otherwise the shared toast is updated and shown
        // again.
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

    private void applyThemeColor(int lightPrimaryColor) {

        // -1 takes the primary colour from the toolbar theme attribute; a missing attribute leaves
        // the previous colour. Any other value is used directly.
        if (lightPrimaryColor == -1) {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeAttr));
            }
        } else {
            themeColor = lightPrimaryColor;
        }

        themeAccentColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent comes from the same theme and falls back to themeColor.
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), themeColor);
        }

        // Only the play, pause and stop icons and the title and time texts are tinted; missing
        // views are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsRingtoneType(int trackIndex, int ringtoneType) {

        // Make sure external storage is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            // An index outside the playlist gives null and the could-not-get-item message.
            AudioItem playlistItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (playlistItem != null) {

                if (playlistItem.type.isLiveStream()) {

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean hasPhoneService = hasPhoneService();

                // A missing phone service blocks only ringtones; notification and alarm sounds
                // still go ahead.
                if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The ringtone service gets the item, the playlist folder and the sound type.
                Intent setRingtoneIntent = new Intent(Radio68929.this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", playlistItem);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(setRingtoneIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {

        String name = "";

        // Only the three RingtoneManager types are accepted, and any other value throws. The shown
        // callers pass only those three.
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }


    private void expandPlaylist() {

        Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68929_PlaylistManager.class);

        // The manager's current playlist is set to a fresh shell carrying only path, id and modes
        // before EXPAND starts. Example: a SAVE issued just before would read this shell too,
        // since both use the manager's current playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68929/radio_playlist_378077_396765_68929";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68929_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68929_track_files);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68929_track_titles);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68929_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68929_track_types);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68929_playlist.json");
        // The manager saves after expanding, and its PLAYLIST_EXPANDED broadcast then replaces
        // this screen's playlist.
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // Shown now, or deferred until the menu exists; an expansion result or error stops it.
        startRefreshProgress();
    }


    private void savePlaylist() {

        Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.action.SAVE", null, this, Radio68929_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68929_playlist.json");

        // The manager takes the playlist from its static current playlist rather than from the
        // intent, so it must be set before the service starts.
        Radio68929_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    private void loadPlaylist(long maxAgeMillis) {

        Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68929.PlaylistManager.action.LOAD", null, this, Radio68929_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68929_playlist.json");
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the not-loaded case
        // triggers an expansion.
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(playlistIntent);
    }

    /***************************************
     * Icon refresh support
     ***************************************/

    private void startRefreshProgress() {
        // Expanding the refresh action view shows the progress; without the menu item the flag
        // makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true; // Started once the menu is created
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a deferred start is also dropped.
        refreshProgressActive = false;
    }

    private void showTrackInfo(final AudioItem playlistItem, final TrackMetadata2 info) {

        // Pending state is cleared at once. The dialog work is posted because this can be called
        // from a lookup callback or from inside onPrepareDialog.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio68929.this.removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // Stream details are used only for a result other than the object
                    // getEmptyStreamInfo returns. Example: station "Radio" playing song "Tune"
                    // gives a title of "Radio", two line separators, then "Tune".
                    if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
                        Radio68929.this.trackInfoTitle = (info.getSongTitle().length() > 0) ? playlistItem.title + lineSeparator + lineSeparator + info.getSongTitle() : playlistItem.title;
                        // Five lines: online or offline status by whether status is nonzero,
                        // current and unique listeners, peak, maximum, and bitrate.
                        Radio68929.this.trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        Radio68929.this.trackInfoTitle = playlistItem.title;
                        Radio68929.this.trackInfoShoutcast = "";
                    }

                    Radio68929.this.trackInfoArtist = "";
                    Radio68929.this.trackInfoAlbum = "";
                    Radio68929.this.trackInfoYear = "";
                    Radio68929.this.trackInfoDescription = playlistItem.description;
                    Radio68929.this.trackInfoScrollY = 0;
                    Radio68929.this.showingTrackInfo = true;

                    showDialog(2);

                    // The analytics label depends on whether the URL still differs from the last
                    // one the error listener reported.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(playlistItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    /******************************************************************
     * Save scroll position and playlist state
     ******************************************************************/

    private void savePlaylistState() {

        if (layoutManager != null) {

            // The first fully visible row is stored, with NO_POSITION stored as 0; updateAdapter
            // scrolls back to it.
            int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemPos == RecyclerView.NO_POSITION) {
                firstVisibleItemPos = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPos);
                    if (playlist != null) {
                        // The playback state name and current index are stored only when a
                        // playlist exists. commit writes synchronously before onPause continues.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preference file, separate from getPreferences, holding the shuffle and repeat
        // modes.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /****************************************
     * AudioItem Adapter
     ****************************************/

    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so its listeners
        // and row layout stay the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Radio68929.this, Radio68929.this, this, playlist, R.layout.audio_list_row_radio68929));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Scrolls to the row saved by savePlaylistState, defaulting to the top.
            int listItemIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listItemIndex);
            }
        }

        if (playlist != null) {

            if (audioService != null) {

                // Autoplay runs only while the service is stopped, or paused on another playlist,
                // so active playback is not interrupted. autoPlayTrack is cleared even when
                // nothing was played.
                if (autoPlayTrack >= 0) {

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                } else if (autoPlayPending) {

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, the method returns and skips clearing autoPlayPending.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode resolvePlaylistMode() {

        // Order: stored preference, then the playlist's mode, then the service's mode, then
        // SEQUENTIAL. Stored names come from setPlaylistMode via name(), so valueOf matches a
        // constant.
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            // The mode is set on both the activity's playlist and the service's, which may be the
            // same object, and stored as the preference resolvePlaylistMode reads first.
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter and the local playlist through its
            // field, and the mode is saved under "REPEAT_MODE".
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*******************************************
     * Utils
     *******************************************/

    private boolean isPlayingThisPlaylist() {
        // True only with a connected service holding a playlist that isSamePlaylist matches
        // against ours.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or with an empty name; otherwise the cache service
        // resolves the name to a path and the file's existence decides.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private boolean hasPhoneService() {

        // Defaults to true when the telephony service is unavailable; only PHONE_TYPE_NONE counts
        // as having no phone.
        boolean hasPhoneService = true;

        // Wifi-only devices have no telephony
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /***************************************************************************
     * Create text that is inserted in the share intent.
     *
     * @param playlistItem Item to share
     * @return Text for the share intent
     **************************************************************************/

    private String buildShareText(AudioItem playlistItem) {

        // A non-empty title builds the title, details and URL text; without a title only the URI
        // is used, whether or not the item is remote.
        String shareText = "";

        if (playlistItem != null) {

            String songTitle = playlistItem.title;

            if ((songTitle != null) && (songTitle.length() > 0)) {

                String albumTitle = playlistItem.album;
                String artistName = playlistItem.artist;
                String yearText = playlistItem.year;

                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasYear = (yearText != null) && (yearText.length() > 0);

                // With title T, album A, artist R, year Y and url U the text is "T (A, R, Y) U".
                // With only a year it is "T (Y) U", and without extras it is "T U". The result is
                // then wrapped in the listening_to string; an empty text stays empty.
                shareText = songTitle;

                if (hasAlbum || hasArtist || hasYear) {

                    // Format is Title (Album, Artist, Year) according to what exists

                    shareText += " (";

                    if (hasAlbum) {

                        shareText += albumTitle;

                        if (hasArtist) {
                            shareText += ", " + artistName;
                        }

                        if (hasYear) {
                            shareText += ", " + yearText;
                        }

                    } else if (hasArtist) {

                        shareText += artistName;

                        if (hasYear) {
                            shareText += ", " + yearText;
                        }

                    } else {
                        // No album or artist, use the year
                        if (hasYear) {
                            shareText += yearText;
                        }
                    }
                    // Close the parentheses
                    shareText += ")";
                }

                // Append the url if there is one
                if (playlistItem.isRemote()) {

                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += playlistItem.uri;
                }

            } else {
                // No title, share the url if there is one
                String shareUrl = playlistItem.uri;
                if ((shareUrl != null) && (shareUrl.length() > 0)) {
                    shareText = playlistItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in listening_to; callers see "" when there was nothing to
        // share and supply their own fallback.
        return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : "";
    }

    private void updatePlaybackUi() {

        // Acts only when the service holds this playlist, so a screen showing another playlist
        // keeps its controls as they are.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the title view has not been looked
                // up yet, as after playTrack or onStop nulls it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Start updating the time label
                    if (currentTimeView != null) {
                        // Removing first keeps a single updater loop on the label, which is then
                        // restarted one second later.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Button visibility follows the service's playing flag even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause shows only while playing this playlist; in every other case play shows. Example: a
        // service playing another playlist, with playing true, still shows play here.
        boolean canPlay = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String url) {

        boolean isNew = false;

        // A null URL never counts as new. With no failure recorded, any non-null URL counts as
        // new, which allows the network lookup.
        if (url != null) {

            String urlText = lastBadHtml;
            isNew = !url.equals(urlText);
        }

        return isNew;
    }
}
