/*
 * Shows a radio playlist and drives playback through a bound AudioService, while a bound
 * AudioCacheService records which tracks have local copies. onCreate builds the playlist from
 * string-array resources or, when it is expandable, asks Radio69012_PlaylistManager to load or
 * expand it; the manager replies by local broadcast to PlaylistManagerReceiver, which adopts the
 * result and syncs it into the service. onStart binds both services and registers the receivers
 * and onStop undoes this, so service updates reach the UI only between those calls. Ringtone-type
 * actions chain a write-settings check, a storage permission request and SetRingtoneService, and
 * background tasks fetch track info into managed dialogs.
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
 * Acts as the click listener for the player buttons and as both the track-click and the track-menu
 * listener for AudioListAdapter, which refreshPlaylistView creates with this activity passed in
 * those roles.
 */
public class Radio69012 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{

    // ====================================================================================
    // PRIVATE Constants
    // ====================================================================================

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids: showDialog(DIALOG_GET_TRACK_INFO) opens a progress dialog whose
     * onPrepareDialog starts the metadata fetch, and the fetch result later opens
     * DIALOG_TRACK_INFO with the collected fields.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static final String CLASS_NAME = "Radio69012";
    /**
     * With CLASS_NAME as set above these resolve to "Radio69012_cache.dat", the file the cache
     * service is asked to load, and "Radio69012_playlist.json", the file the playlist manager
     * loads from and saves to.
     */
    private static final String CACHE_FILENAME = CLASS_NAME + "_cache.dat";
    private static final String PLAYLIST_FILENAME = CLASS_NAME + "_playlist.json";

    // ====================================================================================
    // PROTECTED Fields
    // ====================================================================================

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // ====================================================================================
    // PRIVATE Fields
    // ====================================================================================

    // Private static fields

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Primary swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    private String statusText;

    // Private instance fields

    private AudioService audioService;
    /**
     * Set by onStart from the bindService return value and again on connection; a false return
     * leaves it false so the next onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Started each time the cache service connects and cancelled in onStop; it reconciles cache
     * records with files on disk and with the service's playback state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The fields from here down to trackInfoDescription hold the contents of the track-info dialog
     * and are written to and read back from the instance-state bundle, so a rotation reopens the
     * dialog with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; saved as a parcelable so a recreated activity treats the
     * fetch as still pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared once results are shown.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * URI of the last live stream whose info lookup failed, written by TrackLoadListener.onError
     * and compared by isNewTrackInfo; volatile so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list must be built by the playlist manager rather than read straight
     * from resources; it decides whether loading, refreshing and saving go through
     * Radio69012_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * When set, track index 0 is played once the service and playlist are both ready; a
     * non-negative autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation should run but the refresh menu item does not exist yet;
     * onCreateOptionsMenu then calls updateRefreshItem, which clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; the shown code sets it only for
     * expandable playlists or restores it from the bundle.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask metadataTask;
    private SeekBar seekBar;
    private TextView timeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet looked up; onCreate resolves it once, and the share text uses it to get the
     * app name.
     */
    int appNameResId = -1;

    /**
     * -1 means no permission request is pending. permissionRequestCode is 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingPermissionTrack holds the track index to apply it to.
     */
    private int permissionRequestCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarThemeColor = -0x20000001;
    private int toolbarBackgroundColor = -0x20000001;
    /**
     * serviceBinding is set before bindService so a second onStart before the connection arrives
     * does not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * With these initial values only the track-info and share entries can be added to a track's
     * context menu, and the ringtone, notification and alarm branches of onContextItemSelected
     * skip their work.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggled by each blinker tick; it holds the visibility the time view receives on the next
     * tick.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; reset to -1 once
     * the autoplay decision has been made.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs once binding completes: it takes the service instance, syncs the controls, resumes
     * blinking for a paused track of this playlist, reconciles playlists and then performs any
     * pending autoplay, which needs the service's playlist settled first.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // If it's already playing, reflect that...
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // See if the service already has one of our playlists...
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours; autoplay is switched
                // off so the service does not start playing on its own.
                if (svcList == null || svcList.size() == 0) {
                    // Nothing currently loaded or loaded playlist is empty, just use ours...
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, the activity and the
                    // adapter adopt the service's instance so both see one current index and
                    // state; a different playlist is left untouched in the service.
                    if (playlist.isSamePlaylist(svcList)) {
                        playlist = svcList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }

                // A specific track requested by intent wins over the generic autoplay flag, which
                // plays index 0; both flags are cleared so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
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
     * Each tick flips the time view between visible and invisible; it is started for a paused
     * track and stopped, with the view forced visible, when playback prepares, plays, stops or the
     * activity stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Called every time the blink timer expires...
            if (timeView != null) {
                int visibility;
                // Example: with timeVisible false the view becomes INVISIBLE and the flag turns
                // true, so the next tick makes it VISIBLE again.
                if (timeVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so the loop ends by itself after a pause or stop. A position of -1 is shown as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Keep the timer running until we're done playing...
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Keep the timer running until we're done playing...
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connection it points the cache service at its data file, asks it to load this activity's
     * cache file and starts a CacheSyncTask; the task's host is set before execute because
     * doInBackground reads the activity's fields through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // ====================================================================================
        // ServiceConnection implementation

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Radio69012.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clearing cacheBound here lets the next onStart bind the cache service again.
            metadataTask = null;
        }
    };

    // ====================================================================================
    // PROTECTED methods
    // ====================================================================================

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio69012_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // ====================================================================================
    // Protected Activity method overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
        // permission is now granted and a request is still pending, the chain moves on to the
        // storage permission; otherwise the pending code and track are dropped. Every result still
        // reaches super.
        switch (requestCode) {
            case 50:
                // Coming back from settings permission request.

                if (canWriteSettings()) {
                    // Continue with the storage permission request, if there was a pending request...
                    if (permissionRequestCode != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(permissionRequestCode, pendingPermissionTrack);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    // ====================================================================================
    // OnClickListener implementation

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;

            // Play hands this activity's playlist to the service and starts it at the playlist's
            // current index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, Radio69012.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", CLASS_NAME);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Radio69012.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Radio69012.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // If the service holds this playlist, previous and next are sent to the service;
                // otherwise only the local current index moves and the list redraws to show the
                // new selection.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Radio69012.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio69012.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Radio69012.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio69012.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle maps SEQUENTIAL to SHUFFLE and any other mode, including null, to
                // SEQUENTIAL, then persists it through setPlaylistMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap selects ONE_TRACK.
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
            }
        }
    }

    // ====================================================================================
    // Protected Activity method overrides

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id selects the action and the item id carries the track index. These must
        // match the values passed to menu.add in onCreateTrackMenu.
        int position = item.getItemId();
        // An item id of -1 carries no track index, so such items go straight to super.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 reuse their number as the permission request code. Without
                // write-settings access the settings screen comes first; with it the storage
                // permission is checked, and onRequestPermissionsResult maps the code back to a
                // ringtone type.
                case 1:     // Set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        }
                        else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:     // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        }
                        else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:     // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        }
                        else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share uses buildNowPlayingText for the chosen track and falls back to the
                // listening-to text with the app name when that is empty; a missing playlist or
                // item shows a toast and starts no activity.
                case 4:     // Share
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String nowPlaying = buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:     // Track info
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null) {
                            pendingItem.type.isLiveStream();

                            // The item is stored in the field before the progress dialog opens,
                            // because onPrepareDialog reads pendingItem to start the fetch.
                            this.pendingItem = pendingItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:    // download and play
                    // Download-and-play applies only to downloadable, non-live items. The play
                    // request carries the track index, player type, playlist id, manager
                    // preference name, optional title and a second PendingIntent that reloads the
                    // playlist file, and is handed to the cache service with the autoplay flag.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(); Android treats PendingIntents with equal intents
                            // and equal request codes as one, and extras do not count toward that
                            // equality.
                            final int reqId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item2.title;

                            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio69012_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                            Intent plIntent = Radio69012_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, reqId, intent, 0);
                            if (playPending != null) {
                                // If the cache service is not bound the request goes as a DOWNLOAD
                                // intent that starts it; otherwise the bound instance is called
                                // directly with the same URI and PendingIntent.
                                if(audioCacheService == null) {
                                    Intent msg = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    msg.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item2.uri);
                                    msg.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    msg.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playPending);
                                    startService(msg);
                                }
                                else {
                                    audioCacheService.download(item2.uri, false, true, playPending);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", CLASS_NAME);
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:    // Start queued download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Queued downloads follow the same bound or unbound split, with
                            // AUTOPLAY false and no PendingIntent.
                            if(audioCacheService == null) {
                                Intent msg = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item2.uri);
                                msg.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(msg);
                            }
                            else {
                                audioCacheService.queueDownload(item2.uri);
                            }
                        }
                    }
                    break;
                case 13:    // cancel download
                    // Cancelling needs the bound cache service; with none bound the action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Play and resume share one path: playTrack sets the index and sends play to the
                // service.
                case 14:    // play
                case 15:    // resume
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", CLASS_NAME);
                    break;
                case 16:    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is its current track, so a menu opened on another row does
                        // not pause or stop what is playing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio69012.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio69012.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Reset releases the player when the row is the service's current track, then
                // zeroes the stored progress in the cache service; for other rows only the
                // progress is zeroed, which needs the cache service bound. The list redraws only
                // when one of these happened.
                case 18:    // reset
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                reset = true;
                            }
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:    // delete
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null) {
                            // As with downloads, an unbound cache service is reached by a DELETE
                            // intent and a bound one by a direct call.
                            if (audioCacheService == null) {
                                Intent msg = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", pendingItem.uri);
                                startService(msg);
                            }
                            else {
                                audioCacheService.deleteCached(pendingItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Make sure the toolbar has the correct title
        setToolbarTitle(R.string.Radio69012_activity_title);

        // The controls are inflated from a ViewStub; setInflatedId(View.NO_ID) lets the inflated
        // root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up after the stub is inflated so buttons from the inflated
        // controls can be found.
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

        // The recycler is used without a null check, so the layout set by setContentView must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean trackInfoPending = false;

        // State restored from the bundle written by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem counts as pending track info, which makes an expandable
            // playlist load below use a maximum age of 0 rather than a day.
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text also puts it back into the title view through
            // setTrackTitle.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, a non-expandable playlist is built right away from the four
        // resource arrays with automatic source, the stored shuffle mode, repeat off and the class
        // name as id. An expandable one is requested from the manager instead and the refresh item
        // is enabled.
        if (!Radio69012_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69012_track_types, R.array.Radio69012_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio69012/radio_playlist_378077_396765_69012";
                Playlist.PlaylistBuilder resBuilder = builder.fromResources(this, R.array.Radio69012_track_files, R.array.Radio69012_track_titles, R.array.Radio69012_track_descriptions, R.array.Radio69012_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getPlaylistMode();
                resBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resBuilder.id = getClass().getName();
                playlist = resBuilder.build();
                refreshPlaylistView();
            }
            else {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is showing or pending the age passed
                // is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
        }
        else {
            // While the manager is busy, a fresh launch recomputes expandability and a recreation
            // keeps the restored flag; an expansion in progress starts the refresh animation,
            // deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69012_track_types, R.array.Radio69012_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio69012_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView. OK and cancel both clear
            // showingTrackInfo, so a later save no longer restores an open dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            // Cancelling the progress dialog cancels the running task, forgets the item and
            // removes the dialog, so the next showDialog builds a fresh one.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio69012.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action visible it is pinned to the toolbar with the share icon; otherwise
        // the item is removed from the menu.
        if (shareMenuVisible()) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a refresh requested before
        // the menu existed starts its animation now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegated to the base class's three-argument variant, which also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch still running; the static callback classes additionally check
        // isDestroyed before using this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share from the options menu prefers the service's now-playing text, skipping
                // text equal to the no_track string, and appends the URI for remote items.
                // Example: text "Song" with remote URI u gives the listening-to string for "Song"
                // followed by " u". Without a service track it uses the playlist's current item.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to the listening-to string with the app name.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio69012.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            // These set the shuffle mode but leave handled false, so the item is also passed to
            // super.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Refresh saves the list position first, then expandPlaylist asks the manager to
            // rebuild the playlist and starts the refresh animation.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", CLASS_NAME);
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", null);
                break;
            default:
                // Do nothing
                handled = false;
                break;
        }

        // Unhandled items return whatever super returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and playback state on each pause so refreshPlaylistView can
        // restore the list position later.
        savePlaybackState();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance when the activity
        // is recreated for a configuration change.
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the dialog only while it is meant to be showing. Each section is a heading, a
            // line and a text view: a non-empty value shows all three and a null or empty one
            // hides all three, so the dialog shows only the fields present. The title falls back
            // to track_has_no_title.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View headingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    headingLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    headingLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the dialog's views are laid out; trackInfoScrollY comes from saved
                            // state or is 0 for newly fetched info.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (headingLine != null)
                            headingLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }

                break;
            // Starts the fetch for pendingItem. Live streams use StreamInfoTask unless their URI
            // is the last one that failed, in which case the dialog opens at once with empty
            // stream info. Assets are read through a file descriptor and other items go to
            // RemoteInfoTask. A null item posts an error toast.
            case DIALOG_GET_TRACK_INFO:
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        // Get shoutcast stream info...
                        if (isNewTrackInfo(audioItem.uri)) {
                            // The listener keeps the item so onLoaded can show it and onError can
                            // record its URI.
                            pendingItem = audioItem;
                            TrackLoadListener listener = new TrackLoadListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, TrackMetadata2.getEmptyStreamInfo());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoShower showerTask = new TrackInfoShower(this, audioItem);

                        // Example: folder "radio" and file "a.mp3" open "radio/a.mp3"; a null or
                        // empty folder opens "a.mp3". An asset that cannot be opened clears the
                        // pending state and posts the error toast through the handler.
                        if (audioItem.isAsset()) {
                            // Get local track info...
                            MetadataLoadTask assetTask = new MetadataLoadTask(showerTask);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                AssetFileDescriptor descriptor = getAssets().openFd(
                                    (folder == null ||  "".equals(folder)) ?
                                    fileName : folder + "/" + fileName);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorHandler(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Get remote track info...
                            RemoteInfoTask remoteTask = new RemoteInfoTask(showerTask);
                            // Remote items hand their URI to RemoteInfoTask, which reports back
                            // through the TrackInfoShower callback.
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new TrackInfoToastRunner(this));
                    }

                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only one permission is requested at a time, so only the first result is checked; a
        // denial or an empty result sets nothing. Codes 1 to 3 come from requestStoragePermission,
        // and other codes go to super.
        switch (requestCode) {
            case 1:     // Set ringtone...
                // pendingPermissionTrack still holds the track index stored before the request. It is
                // cleared below whatever the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:     // Set notification...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:     // Set alarm...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist a restart follows the manager's status: EXPANDED runs
        // expansion again, SAVED reloads the file with a 24-hour maximum age, and any other status
        // leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio69012_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item key is written only when a fetch is pending, so onCreate can read its absence
        // as no fetch.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while the dialog is showing; otherwise the key is
        // missing and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent carries player type 3, the same value every other intent from this
            // activity sends to the service.
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, Radio69012.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false for the next attempt.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters and nulls
        // all three, which keeps registrations paired one to one.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, audioFilter);
            }
        }

        // The service may not be connected yet, in which case this does nothing and
        // onServiceConnected syncs the UI later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio69012_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is undone too, since bindService registered the connection
        // before it connected.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // Dropping titleView makes the next updatePlaybackUi set the title again; the seek bar
        // reference is dropped and the progress loop is removed from the time view.
        titleView = null;

        seekBar = null;
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);

        stopRefreshAnimation();
        // onServiceConnected starts the blink again while paused.
        if (blinker != null) {
            blinker.stop();
        }
        // Leaves the time view visible in case the blinker stopped while it was hidden.
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        // -1 means no primary color, so the control bar keeps its background; bodyTextColor still
        // goes to applyToolbarColor, where -1 falls back to the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ====================================================================================
    // AudioListAdapter.TrackClickListener implementation

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices are ignored before playTrack and analytics.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", CLASS_NAME);
    }

    // ====================================================================================
    // AudioListAdapter.TrackMenuListener implementation

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // The ringtone entry also requires telephony hardware, and an invalid index adds no
        // entries. When the item is null the header falls back to a generic title and no
        // track-info entry is added.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony())
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    // ====================================================================================
    // PRIVATE methods
    // ====================================================================================

    // ------------------------------------------------------------------------------------
    // Private static methods

    private static String analyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // ------------------------------------------------------------------------------------
    // Helper methods

    private void applyToolbarColor(int color) {

        // With -1 the primary color of the toolbar theme attribute is used when it resolves;
        // otherwise toolbarThemeColor keeps its previous value. Any other value is used directly.
        // The play, pause and stop icons are tinted and the title and time texts colored with the
        // result.
        if (color == -1) {
            int toolbarId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                int toolbarThemeId = ThemeUtils.getThemeStyle(this, toolbarId);
                color = ThemeUtils.getPrimaryColor(toolbarThemeId);
                toolbarThemeColor = color;
            }
        }
        else {
            toolbarThemeColor = color;
        }

        // The background color starts as the theme color and becomes the theme accent color when
        // the toolbar theme resolves, with the theme color passed to getAccentColor as fallback.
        toolbarBackgroundColor = toolbarThemeColor;
        int toolbarId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            int toolbarThemeId = ThemeUtils.getThemeStyle(this, toolbarId);
            toolbarBackgroundColor = ThemeUtils.getAccentColor(toolbarThemeId, toolbarThemeColor);
        }

        // Apply the color to the player controls
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void expandPlaylist() {

        // A playlist built from a builder given only path, source, modes and id is placed in the
        // manager's static slot, and the resource-array ids travel in the intent so the manager
        // can expand it and save the result to PLAYLIST_FILENAME.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69012_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio69012/radio_playlist_378077_396765_69012";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio69012_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69012_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69012_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69012_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69012_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation stops again on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        updateRefreshItem();
    }

    /**
     * Builds share text from track tags. For example, title "Song", album "A", no artist and year
     * "1999" gives "Song (A, 1999)". Streams get " " plus the URI appended. Without a title only
     * the URI is used. A non-empty result is wrapped in the listening-to string; otherwise it is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String trackData = title;
                // Example: no album, artist "B" and year "1999" give "Song (B, 1999)"; only a year
                // gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackData += " (";
                    if (hasAlbum) {
                        trackData += album;
                        if (hasArtist)
                            trackData += ", " + artist;
                        if (hasYear)
                            trackData += ", " + year;
                    }
                    else if (hasArtist) {
                        trackData += artist;
                        if (hasYear)
                            trackData += ", " + year;
                    }
                    else if (hasYear) {
                        trackData += year;
                    }
                    trackData += ")";
                }

                nowPlaying = trackData;
                // The URI is appended for any item whose isRemote() is true, whatever its stream
                // type.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private boolean cachedFileExists(String path) {
        // False when the cache service is unbound or the path is null or empty; otherwise the
        // service's cached path for it is checked on disk. CacheSyncTask calls this from its
        // background thread.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private SharedPreferences getPrefs() {
        // This shared file holds the shuffle and repeat modes; the list position goes to the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The stored enum name is turned back with valueOf; without a stored value the mode comes
        // from the playlist, then the service, then SEQUENTIAL. A playlist whose mode is null
        // still yields null.
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private boolean canWriteSettings() {
        // Before API 23 the system-settings permission is granted at install time, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony() {
        // A device reporting PHONE_TYPE_NONE counts as having no telephony; if no manager is
        // returned the device is treated as having it.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    private boolean isNewTrackInfo(String uri) {
        // False for a null URI. Example: with lastBadHtml "x", the URI "x" gives false and any
        // other URI gives true.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        // True only when the service holds a playlist that isSamePlaylist accepts, whether it is
        // playing, paused or stopped.
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver fall back to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.action.LOAD", null, this, Radio69012_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private String ringtoneTypeName(int ringtoneType) {

        int typeNameId;

        // Only the three RingtoneManager types named here are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameId);
    }

    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as its listeners; later calls only swap
        // in the new playlist, so the adapter survives reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69012));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the list position that savePlaybackState wrote under "listIndex", or 0 if none
        // was written.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-start...
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Example: a service paused on this same playlist skips playTrack, but
                // the request is still cleared so it does not fire later.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Auto-start...
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * The code and track index are stored so onActivityResult can resume the storage request after the
     * settings screen. Any non-positive answer or cancel clears them.
     */
    private void requestSettingsPermission(final int requestCode, final int index) {

        permissionRequestCode = requestCode;
        pendingPermissionTrack = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own write-settings page; the result
                        // comes back to onActivityResult as request code 50.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        // Any answer other than OK drops the pending request.
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void requestStoragePermission(final int requestCode, final int index) {

        // Stored before asking, because the rationale dialog and onRequestPermissionsResult read
        // the fields later instead of these parameters.
        permissionRequestCode = requestCode;
        pendingPermissionTrack = index;

        // When WRITE_EXTERNAL_STORAGE is missing and Android advises a rationale, the user sees an
        // explanation and OK triggers the system request; otherwise the system request is made
        // directly. Either way the result returns through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Rationale leads to dialog...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, so the request code matches the action
                                // that opened this dialog.
                                ActivityCompat.requestPermissions(Radio69012.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // No rationale, go direct...
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode)
            {
                // Already granted: the action is applied at once and the pending state cleared, as
                // no permission callback will follow.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // First fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns -1
            // because no row is fully visible.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // The playback state name and current index are written too; commit writes
                        // synchronously, unlike apply.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static current-playlist slot, set before the
        // SAVE intent starts, since the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.action.SAVE", null, this, Radio69012_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio69012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        // The new mode goes onto both the activity's playlist and the service's one, which may be
        // the same object, and is persisted under PLAYLIST_MODE so getPlaylistMode returns it
        // later.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void setRingtone(int position, int ringtoneType) {

        // Needs mounted external storage. Live streams are refused with a toast naming the sound
        // type, and TYPE_RINGTONE is refused on devices without telephony while notification and
        // alarm sounds are still allowed there. SetRingtoneService does the actual work.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    boolean okToProceed = true;
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                            okToProceed = false;
                        }
                    }

                    if (okToProceed) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The mode is applied to the service and the playlist and persisted under REPEAT_MODE; a
        // null or empty message skips the toast.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void setTimeText(String text) {
        // The view is looked up on first use and then kept.
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the title view is missing, so it is still saved and
        // restored with the instance state.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_button, clickListener);
        // Both buttons share one listener, which tells them apart by its which argument.
        builder.setNegativeButton(R.string.cancel_button, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick mode changes replace its text instead of queuing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Task state is cleared at once, and the dialog work is posted to the handler so it runs
        // on the main thread.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio69012.this.removeDialog(DIALOG_GET_TRACK_INFO);

                    // The empty stream-info value is compared by identity; for it, or for null
                    // metadata, only the item's title is shown and the shoutcast section stays
                    // empty.
                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
                        String newLine = System.getProperty("line.separator");

                        String title = item.title;
                        // A non-empty stream song title is added below the item title after a
                        // blank line.
                        String displayName = metadata.getSongTitle();
                        if (displayName.length() > 0)
                            title += newLine + newLine + displayName;
                        String status = "";

                        // The status block lists online state, where any non-zero status counts as
                        // online, then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        status += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        status += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        status += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        status += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        status += getString(R.string.metadata_bitrate, metadata.bitrate);
                        Radio69012.this.trackInfoTitle = title;
                        Radio69012.this.trackInfoShoutcast = status;
                    }
                    else {
                        Radio69012.this.trackInfoTitle = item.title;
                        Radio69012.this.trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    Radio69012.this.trackInfoArtist = "";
                    Radio69012.this.trackInfoAlbum = "";
                    Radio69012.this.trackInfoYear = "";
                    Radio69012.this.trackInfoDescription = item.description;
                    Radio69012.this.trackInfoScrollY = 0;
                    Radio69012.this.showingTrackInfo = true;
                    Radio69012.this.showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the URI still differs from lastBadHtml
                    // at display time.
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void playTrack(int index) {

        // The index is set on the playlist first so the adapter lookup and the service play
        // request refer to the new current track.
        if (playlist != null) {
            // Make sure the current index changes...
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at that index or the service is not bound.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi write the new track's title.
            titleView = null;

            // If the service is not bound yet it is bound with the same intent and
            // onServiceConnected updates the UI; otherwise the UI updates now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private boolean shareMenuVisible() {
        return this.shareVisible;
    }

    private void stopRefreshAnimation() {
        // Collapsing the action view ends the refresh animation started by updateRefreshItem, and
        // any deferred start is cancelled.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void syncPlaylist(Playlist pendingPlaylist) {
        // Passes a newly loaded playlist to the service. If the service's playlist matches neither
        // the activity's current one nor the new one, the method returns and the service keeps its
        // own list.
        if (audioService != null && pendingPlaylist != null) {
            Playlist tmpPlaylist = audioService.getPlaylist();
            if (tmpPlaylist != null) {
                Playlist.prepare();
                if (!tmpPlaylist.matches(playlist)) {
                    if (!tmpPlaylist.isSamePlaylist(pendingPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist...
                    int trackIndex = tmpPlaylist.getCurrentIndex();
                    // The service's current index is kept when its item equals the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URI. Example: an item found at index 5 in the new list
                    // makes 5 current; an invalid index leaves the new list's index unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(tmpPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = pendingPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = pendingPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (pendingPlaylist.isValidIndex(trackIndex)) {
                        pendingPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list also takes over the service's playback state before it replaces the
                // service's playlist.
                pendingPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(pendingPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayControls(boolean enable)
    {
        // Example: enable true for this playlist shows pause and hides play; enable false, or the
        // service on another playlist, shows play.
        boolean showPlayButton = !enable || !isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPlayButton ? View.VISIBLE : View.GONE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlayButton ? View.GONE : View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        // Syncs the UI with the current state of the audio service
        if (audioService != null && isPlayingThisPlaylist()) {
            // Syncs only when the service holds this playlist. The title is written only while
            // titleView is null, which follows onStop or playTrack clearing it.
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                String timeText;
                if (pos != -1) {
                    timeText = TimeFormatter.format(pos);
                }
                else {
                    timeText = "0:00";
                }
                setTimeText(timeText);

                // removeCallbacks before postDelayed keeps a single progress loop pending.
                if (audioService.isPlaying() && timeView != null) {
                    // Keep the timer running until we're done playing...
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    private void updateRefreshItem()
    {
        // expandActionView starts the refresh animation when the item exists; otherwise
        // startProgressWhenReady defers it to onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    // ====================================================================================
    // Receivers
    // ====================================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // ====================================================================================
        // BroadcastReceiver method overrides

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        // ====================================================================================
        // BroadcastReceiver method overrides

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another playlist does not change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                // The state extra is converted with valueOf, so it must carry an exact
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and time, shows play, stops blinking and clears
                    // the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts blinking the time; Playing stops the blink and
                    // restarts the progress loop through updatePlaybackUi.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each STATE_CHANGED broadcast that gets this far redraws the list so row states
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is replaced by "" while the
                // service is stopped and the title shows something other than no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else {
                    // Clear it if we're stopped and showing status text...
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            message = "";
                    }
                }

                setTrackTitle(message);
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {

                // A non-null error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // ====================================================================================
        // BroadcastReceiver method overrides

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // liveState is decided against the previous playlist: true when the service has
                // none or holds the activity's old one. Only then is the loaded list installed in
                // the service after the sync.
                boolean liveState = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        liveState = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist comes from the manager's static slot, gets repeat OFF and
                // the stored shuffle mode, is synced with the service, shown, and saved back to
                // its file.
                Playlist pendingPlaylist = Radio69012_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (liveState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A paused track of this playlist resumes blinking, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the list is rebuilt from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED but without saving here, since the expand
                // intent asks the manager to save; the refresh animation stops whether or not a
                // playlist came back.
                boolean liveState = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        liveState = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pendingPlaylist = Radio69012_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (liveState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app378077.Radio69012.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");

                if (text != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status) {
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
        // ====================================================================================
        // BroadcastReceiver method overrides

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Private static classes (track info callbacks)

    private static class TrackLoadListener implements StreamInfoTask.LoadListener
    {
        /**
         * These static callbacks hold the activity in a field and return early once it is
         * destroyed, so a late task result does not touch a destroyed activity's dialogs.
         */
        Radio69012 host;
        AudioItem item;

        public TrackLoadListener(Radio69012 host, AudioItem audioItem)
        {
            this.host = host;
            this.item = audioItem;
        }

        /**
         * Shows the stream metadata through showTrackInfo, which posts the dialog work to the main
         * thread.
         */
        @Override
        public void onLoaded(TrackMetadata2 metadata) {
            Radio69012 contextHost = host;
            if (contextHost == null || contextHost.isDestroyed())
                return;

            contextHost.showTrackInfo(item, metadata);
        }

        @Override
        public void onError(String url, int code) {
            Radio69012 contextHost = host;
            if (contextHost == null || contextHost.isDestroyed())
                return;

            // A failed lookup marks this URI as bad so later lookups skip it.
            contextHost.lastBadHtml = item.uri;
        }
    }

    private static class TrackInfoShower implements MetadataCallback
    {
        Radio69012 host;
        AudioItem item;

        public TrackInfoShower(Radio69012 host, AudioItem item)
        {
            this.host = host;
            this.item = item;
        }

        @Override
        public void onMetadata(TrackMetadata metadata) {
            Radio69012 contextHost = host;
            if (contextHost == null || contextHost.isDestroyed())
                return;

            contextHost.trackInfoTask = null;
            contextHost.pendingItem = null;
            contextHost.removeDialog(DIALOG_GET_TRACK_INFO);

            // The tag title wins when non-empty, else the item title; artist, album and year come
            // from the tags, the shoutcast section is emptied and the description comes from the
            // item. Task state is cleared and the progress dialog removed before the info dialog
            // opens.
            contextHost.trackInfoTitle = (metadata.title != null && metadata.title.length() > 0) ? metadata.title : item.title;
            contextHost.trackInfoAlbum = metadata.album;
            contextHost.trackInfoArtist = metadata.artist;
            contextHost.trackInfoYear = metadata.year;
            contextHost.trackInfoShoutcast = "";
            contextHost.trackInfoDescription = item.description;
            contextHost.trackInfoScrollY = 0;
            contextHost.showingTrackInfo = true;
            contextHost.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Both runnables remove the progress dialog and show the error_show_track_info toast; this one
     * is posted when no item was pending, TrackInfoErrorHandler when an asset could not be opened.
     */
    private static class TrackInfoToastRunner implements Runnable
    {
        Radio69012 host;

        public TrackInfoToastRunner(Radio69012 host)
        {
            this.host = host;
        }

        @Override
        public void run() {
            Radio69012 contextHost = host;
            if (contextHost == null || contextHost.isDestroyed())
                return;

            contextHost.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast toast = Toast.makeText(contextHost, contextHost.getString(R.string.error_show_track_info), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private static class TrackInfoErrorHandler implements Runnable
    {
        Radio69012 host;
        AudioItem item;

        public TrackInfoErrorHandler(Radio69012 host, AudioItem item)
        {
            this.host = host;
            this.item = item;
        }

        @Override
        public void run() {
            Radio69012 contextHost = host;
            if (contextHost == null || contextHost.isDestroyed()) {
                this.item = null;
                return;
            }

            contextHost.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast toast = Toast.makeText(contextHost, contextHost.getString(R.string.error_show_track_info), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // ------------------------------------------------------------------------------------
    // Private classes (custom classes)

    final class CacheSyncTask extends android.os.AsyncTask
    {
        /**
         * Must be assigned before execute, as cacheConnection does, because doInBackground and
         * onPostExecute read the activity through it.
         */
        Radio69012 host;

        @Override
        protected void onCancelled() {
            return;
        }

        /**
         * Runs off the main thread, walking each playlist item and correcting its cache record; it
         * returns true if any record changed so onPostExecute redraws the list. The loop stops
         * early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean updateUi = false;
            Playlist list = host.playlist;
            AudioService currentService = host.audioService;

            if (list != null && host.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only media counts as readable, since only file existence is checked.
                boolean readable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Decides whether QUEUED items are queued again below.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {

                    boolean isSamePlaylist = list.isSamePlaylist(currentService.getPlaylist());
                    // When the service holds another playlist, currentItem comes from
                    // AudioItem.empty() instead of the service, and isSamePlaylist also blocks the
                    // current-track status update further down.
                    AudioItem currentItem = isSamePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();

                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {

                        AudioItem item = list.getItem(ii);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (host.audioCacheService.hasItem(uri)) {

                            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                // A cached flag survives only on readable storage with the file
                                // present. Otherwise it is cleared.
                                if (!(readable && host.cachedFileExists(cacheItem.fileName))) {
                                    host.audioCacheService.setItemCached(uri, false);
                                    updateUi = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record not yet flagged cached becomes cached when
                                // its file is present on readable storage; otherwise its state
                                // goes back to NONE. Either way the list needs a redraw.
                                if (readable && host.cachedFileExists(cacheItem.fileName)) {
                                    host.audioCacheService.setItemCached(uri, true);
                                }
                                else {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Example: a QUEUED downloadable non-live item is queued again when
                            // downloads are allowed; a row marked PLAYING or STREAMING that is not
                            // the service's current track of this playlist is set to STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    host.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updateUi = true;
                            }
                        }

                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; in any other state the record is left
                        // as it is.
                        if (isSamePlaylist && isCurrentTrack) {

                            CacheItem.CacheState state;

                            if (currentService.isPlaying()) {
                                state = currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (currentService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            host.audioCacheService.setItemStatus(uri, state);
                            updateUi = true;
                        }
                    }
                }
                else {

                    // Without the audio service only the disk checks run; playback states are not
                    // touched.
                    int count = list.size();

                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {

                        AudioItem item = list.getItem(ii);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (host.audioCacheService.hasItem(uri)) {

                            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                            // Mirrors the disk checks above: a cached record stays when its file
                            // is readable and otherwise loses the flag; an uncached DOWNLOADED
                            // record is flagged cached or reset to NONE.
                            if (cacheItem.cached) {
                                if (readable && host.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                host.audioCacheService.setItemCached(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (readable && host.cachedFileExists(cacheItem.fileName)) {
                                    host.audioCacheService.setItemCached(uri, true);
                                }
                                else {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updateUi = true;
                        }
                    }
                }
            }
            else if (list != null) {
                AudioCacheService service = host.audioCacheService;
            }

            // Boxed because this raw AsyncTask returns an Object.
            return new Boolean(updateUi);
        }

        @Override
        protected void onPostExecute(Object updateUi) {

            Boolean flag = (Boolean)updateUi;

            if (isCancelled())
                return;

            // The list redraws only when a record changed and the recycler still exists.
            if (flag && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
