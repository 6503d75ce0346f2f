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
 * Implements the transport-button click listener and both adapter callbacks, which is why
 * updatePlaylistView passes `this` three times when it creates the AudioListAdapter.
 */
public class Radio69005 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The list the activity shows and sends to the service. It stays null for an expandable list
     * until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives, and onServiceConnected swaps
     * in the service's instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Display rotation read in onCreate; it stays -1 when the window manager returns no default
     * display.
     */
    private int rotation = -1;

    /**
     * Created lazily by showToast and then reused, so a new shuffle or repeat message replaces the
     * text of the one on screen instead of queuing another toast.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTitleText. It is saved under "StatusText" and shown again in
     * onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshItem;

    /**
     * The visibility the next blinker tick applies to the time view; each tick flips it, so the
     * time shows and hides on alternate ticks.
     */
    private boolean timeBlinkVisible = false;

    private TrackInfoTask loadTask;

    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * whichever of onServiceConnected and updatePlaylistView first has both a playlist and the
     * service, and is then reset to -1 so a later reconnect does not start it again.
     */
    private int autoPlayTrack = -1;

    /**
     * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected checks
     * them again before acting, so an action stays off even if its menu item is somehow selected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Connection to AudioService. On connect it keeps the service reference, refreshes the
     * controls and resumes blinking if our playlist is paused. It then reconciles the two
     * playlists and finally starts any pending autoplay, which needs both the service and the
     * playlist and so cannot run earlier.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds the service through a reference that can yield null, which is why
            // each later step in this callback checks audioService before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled below; refreshPlayerUi returns at once
            // unless the service already holds a playlist matching ours.
            refreshPlayerUi();

            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // An empty service playlist is given ours. A matching one replaces our field instead,
            // so both sides share one object with a single current index and playback state;
            // without that the list could mark a different current track than the service plays.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 and autoplay off are set each time this activity hands a
                    // playlist to the service, here and in playTrack, the pause, stop and reset
                    // handlers and syncServicePlaylist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter must get the same instance, or it would keep drawing the
                    // playlist object that was just dropped.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the intent wins over autoPlayPending; both are cleared
                // after use so a later reconnect does not play again.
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
            // Only the flag is cleared; audioService keeps the last reference, so later null
            // checks on it still pass.
            serviceBound = false;
        }
    };

    /**
     * Marks trackIndex current, then starts it only when the adapter has an item there and the
     * service is connected. For playTrack(2) the playlist's current index becomes 2 and a play
     * intent carrying TRACK_INDEX 2 goes to the service; without an adapter or service only the
     * index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Playback is requested with startService rather than a direct call, so the service is
            // kept started and the command also reaches it when it was not running.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next refreshPlayerUi sees a null view and writes the new now-playing
            // text; setTitleText then looks the view up again.
            titleView = null;

            // When no binding exists, the play intent is also used to bind, and the connection
            // callback refreshes the controls; with a live binding they are refreshed here at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
            	refreshPlayerUi();
            }
        }
    }

    private boolean serviceBound = false;
    /**
     * True from bindService until the connection callback runs. onStart checks it so it does not
     * bind twice, and onStop unbinds when either flag is set, so a bind still in flight is
     * released too.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;

    private boolean cacheBound;
    /**
     * Connection to AudioCacheService. The service reference is stored before CacheSyncTask starts
     * because the task reads audioCacheService on its background thread, and the two file names
     * are set on the service before that first sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio69005_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };
    /**
     * Null until cacheConnection connects. Context-menu actions call it directly when present and
     * otherwise start the service with an intent.
     */
    private AudioCacheService audioCacheService;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each tick makes the view alternate; because the timer may stop on
                // a hidden tick, each place that stops it also forces the time view back to
                // VISIBLE.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Lower-cases the literal and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio69005_PlaylistManager to LOAD the saved JSON file, passing maxAgeMillis through.
     * The answer comes as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * starts refreshPlaylist. onCreate passes one day (86,400,000 ms) or 0, and onRestart passes
     * the same day value as a literal.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved playlist
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.action.LOAD", null, this, Radio69005_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69005_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the base playlist from the same path, id and modes as the direct build in onCreate
     * and gives it to the manager as its current playlist before the EXPAND intent starts. The
     * intent carries the four resource array ids and SAVE_AFTER_EXPANDING, and the result returns
     * as PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        // Expand the original playlist
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69005_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio69005/radio_playlist_378077_396765_69005";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id on every build path in this activity, so a list
        // built here and one built in onCreate share an id.
        builder.id = getClass().getName();

        Radio69005_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69005_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69005_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69005_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69005_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69005_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner at once, or records that it should start once
        // onCreateOptionsMenu has created the refresh item.
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position saved by savePlaylistState under "listIndex". Pending autoplay starts
     * only when the service is stopped, or paused on a different playlist; a track from this list
     * that is already playing or paused is left alone. For example, with autoPlayTrack 4 and the
     * service paused on our list, nothing plays and autoPlayTrack becomes -1.
     */
    private void updatePlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69005));
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }

        // Returning here keeps autoPlayTrack and autoPlayPending set, so onServiceConnected can
        // still act on them once the service binds.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when playback was not started, so the intent's track is never applied
            // later against a different state.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            // Neither flag was set, so this return skips the clearing below.
            return;
        }
        autoPlayPending = false;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions such as -1 are not list rows, so they are ignored before playTrack
        // changes the current index.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69005");
    }

    /**
     * Group ids name the action and item ids carry the track position, so each action needs its
     * own group value. onCreateTrackMenu adds the track-info, ringtone, notification, alarm and
     * share groups; onContextItemSelected handles every group listed here.
     */
    static final int MENU_GROUP_SET_RINGTONE = 1;
    static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_TRACK_INFO = 6;
    static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY = 14;
    static final int MENU_GROUP_RESUME = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_RESET_PROGRESS = 18;
    static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && isPhone()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track position and group ids carry the action, as added in
        // onCreateTrackMenu. An id of -1 is not one of ours.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        // From here on the group id selects the action and `position` is the track index that
        // onCreateTrackMenu stored as the item id.
        int groupId = item.getGroupId();

        // Only stores the item and shows the progress dialog; onPrepareDialog then reads
        // pendingItem and starts the matching loader.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);

                if (infoItem != null) {
                    infoItem.type.isLiveStream();

                    pendingItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (groupId) {
            // The three sound cases follow one pattern. When the system-settings write permission
            // is already held (always true below Android 6), the storage-permission step runs now;
            // otherwise the user is sent to the settings screen, and onActivityResult continues
            // with the request code and index saved in permissionRequestCode and
            // pendingTrackIndex.
            case MENU_GROUP_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                }
                return true;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                }
                return true;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                }
                return true;

            // Shares plain text built by describeItem; when that gives an empty string, for
            // example for an item with neither title nor URI, the listening_to string with the app
            // name is sent instead.
            case MENU_GROUP_SHARE:
                if (canShare) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);

                        if (shareItem != null) {
                            String text = describeItem(shareItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Downloads the track and, through a PendingIntent, has AudioService play it
            // afterwards with this position, player type 3, the playlist id, the manager's action
            // prefix and the title. A second PendingIntent that reloads the playlist JSON rides
            // inside the play intent. Live streams, non-downloadable items and a null playlist do
            // nothing.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist == null)
                    return true;

                AudioItem cacheItem = playlist.getItem(position);

                if (cacheItem == null || !cacheItem.isDownloadable() || cacheItem.type.isLiveStream())
                    return true;

                // PendingIntents are matched by request code and intent, not by extras, so each
                // one takes a fresh code from IdGenerator. Reusing a code here would let a later
                // download get back an earlier PendingIntent that still holds the older extras.
                int pendingIntentRequestCode = IdGenerator.next();
                final Playlist localPlaylist = playlist;
                final String title = cacheItem.title;

                Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                if (localPlaylist != null)
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", localPlaylist.id);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio69005_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);

                Intent loadIntent = Radio69005_PlaylistManager.createLoadIntent(this, "Radio69005_playlist.json");
                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                if (pendingIntent != null) {
                    // With the cache service bound its method is called directly; otherwise the
                    // same request goes out as a DOWNLOAD intent that starts the service, with
                    // AUTOPLAY true and the play PendingIntent attached.
                    if (audioCacheService != null) {
                        // The service is running, so we can call its method directly
                        audioCacheService.download(cacheItem.uri, false, true, pendingIntent);
                    } else {
                        // The service is not running, so we need start it
                        intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cacheItem.uri);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Breaking instead of returning lets this case reach the analytics event below,
                // like PLAY and RESUME.
                break;
            }

            // Queues a download without autoplay, with the same eligibility checks as
            // download-and-play; when the cache service is not bound, AUTOPLAY false goes in the
            // start intent.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);

                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // The service is running, so we can call its method directly
                            audioCacheService.queueDownload(cacheItem.uri);
                        } else {
                            // The service is not running, so we need start it
                            intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs a bound cache service; without one this case does nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(position);

                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                return true;
            }

            // Play and resume both restart through playTrack, which sends the play action for this
            // index; the break leads on to the analytics event.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(position);
                break;

            // Pause and stop act only when the service holds our playlist and this position is its
            // current track, so the menu of another row cannot pause the track that is playing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // For the current track of our playlist the player is released before the saved
            // progress is set to 0. For any other track only the progress is reset, and only with
            // a bound cache service. The list is redrawn only when something was reset.
            case MENU_GROUP_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean wasUpdated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        wasUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        wasUpdated = true;
                    }
                    if (wasUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent that starts it.
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);

                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(cacheItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Unknown groups go to the base class, which may own menus of its own.
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from the cases that break out of the switch: download-and-play when its
        // PendingIntent was created, play and resume.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69005");

        return true;
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The inflated content of the track-info dialog, kept so onPrepareDialog and
     * onSaveInstanceState can find its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and applied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, drawn by onPrepareDialog and saved and
     * restored with the instance state, so the dialog can be rebuilt after recreation. An empty or
     * null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is loading. It is parcelled in onSaveInstanceState, and a restored non-null
     * value makes onCreate load the playlist with no delay.
     */
    AudioItem pendingItem;
    /**
     * Loader started by onPrepareDialog. Cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask2 pendingTask;
    /**
     * True while the info dialog should be visible. Both dialog buttons and cancel clear it, and
     * onPrepareDialog leaves the dialog unfilled when it is false.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last stream whose info fetch failed with an HTTP or bad-HTML error. It is
     * declared volatile, is set from the stream task's error callback and read by
     * hasNewTrackInfoHtml, and survives recreation.
     */
    volatile String lastBadHtml;

    /**
     * Computed from the track-type and file arrays. It decides whether the playlist is loaded
     * through the manager, saved in onStop and reloaded in onRestart, and it is restored from
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service and playlist are both ready; onCreate
     * sets it false and each consumer clears it after use.
     */
    private boolean autoPlayPending;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69005_activity_title);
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

    /**
     * Delegates to the shared static checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the toolbar, the control bar, the buttons and the list, restores saved state and
     * reads the autoplay extra, then chooses where the playlist comes from. When the manager is
     * idle, an expandable list is loaded from its saved file and a fixed one is built from
     * resources at once. When the manager is busy, its running work is left alone and only the
     * flags are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69005_activity_title);

        // The control bar is a ViewStub swapped for the radio_controls layout; if inflating
        // returns no view the stub is hidden instead.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the root of radio_controls declares rather than giving it a
            // new one.
            musicControlStub.setInflatedId(View.NO_ID);
            View view = musicControlStub.inflate();
            if (view == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is null, the same lazy lookup
        // updatePlayPauseButtons uses, and gets this activity as its click listener.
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
        // Declares that the RecyclerView's own size does not change with adapter content, so
        // content updates do not force it to re-measure itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means not yet looked up.
        if (this.appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // The flag is both restored into showingTrackInfo and copied into the local, which
            // decides the playlist load delay below.
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info load still in progress also counts as showing info, so the playlist loads
            // with zero delay in that case too.
            if (pendingItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored status text into the title view straight away.
            if (statusText != null)
                setTitleText(statusText);

            // Restores whether the refresh spinner was waiting for the menu, whether the refresh
            // item is needed, and whether the list is expandable.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, a second request is not sent; its broadcast
        // will deliver the playlist.
        if (!Radio69005_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69005_track_types, R.array.Radio69005_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // 1000 ms × 60 × 60 × 24 = 86,400,000 ms, passed to the manager as the maximum
                // age.
                long msDelay = 1000 * 60 * 60 * 24;  // A day

                // Use zero delay if track info was being shown
                if (showingTrackInfo || wasShowingTrackInfo)
                    msDelay = 0;

                loadPlaylist(msDelay);
            } else {
                // Set the playlist manually
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio69005/radio_playlist_378077_396765_69005";
                // Builds the whole playlist from the four resource arrays, with no manager round
                // trip.
                Playlist.PlaylistBuilder filesBuilder = builder.fromResources(
                        this,
                        R.array.Radio69005_track_files,
                        R.array.Radio69005_track_titles,
                        R.array.Radio69005_track_descriptions,
                        R.array.Radio69005_track_types
                );
                filesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filesBuilder.shuffleMode = getShuffleMode();
                filesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filesBuilder.id = getClass().getName();
                // A fixed list needs no broadcast, so the view is filled at once; autoplay can run
                // here if the service is already bound.
                playlist = filesBuilder.build();

                updatePlaylistView();
            }
        } else {
            // After recreation the flags already came from the saved state; a fresh launch
            // recomputes them, and the refresh item is offered only for an expandable list.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69005_track_types, R.array.Radio69005_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Resumes the spinner for an expansion that was running while the activity was
            // recreated.
            if (Radio69005_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null)
            rotation = d.getRotation();

        // -1 asks applyToolbarColors to take the tint from the toolbar theme.
        applyToolbarColors(-1);

    }

    /**
     * With -1, the tint becomes the primary color of the theme named by the toolbar_theme
     * attribute; if that attribute resolves to 0, toolbarTint keeps its earlier value, initially
     * 0xDFFFFFFF. Any other value is used as the tint directly. The accent comes from the theme
     * with the tint as its default, and the tint is applied to the play, pause and stop icons and
     * to the title and time text.
     */
    private void applyToolbarColors(int originalTint) {
        if (originalTint == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                originalTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
                toolbarTint = originalTint;
            }
        } else {
            toolbarTint = originalTint;
        }

        toolbarAccent = toolbarTint;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), toolbarTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(toolbarTint);

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(toolbarTint);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no primary color, so the control-bar background stays as it is; the accent color is
     * then used as the icon and text tint, and -1 there falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    /**
     * Shows the service position every second while playing. A position of -1 shows "0:00". The
     * runnable re-posts itself on the seek bar or, without one, on the time view, and stops once
     * the service is no longer playing. refreshPlayerUi removes pending runs before posting so
     * only one chain is active.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
    };

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView for onPrepareDialog, and both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         showingTrackInfo = false;
                                     }
                                 }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialog) {
                                         showingTrackInfo = false;
                                     }
                                 }
                        )
                        .create();
            }

            // Cancelling stops the running loader, forgets the item and removes the dialog, so the
            // next request builds a fresh one; with no loader running, cancel only dismisses it.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog and when managed dialogs are restored after recreation, so the
     * contents always come from the current trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled when the flag was cleared or the content view was never
                // inflated.
                if (!this.showingTrackInfo || trackInfoView == null)
                    return;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field (artist, album, year, stream status, description) shows its
                // heading, divider line and text together, or hides all three with GONE so no
                // empty heading is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll the dialog back to the saved position once the layout is ready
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
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;
            }

            // Picks a loader by item type. A live stream is fetched with StreamInfoTask unless its
            // URL is the one that failed last time, in which case empty stream info is shown. An
            // asset is read with MetadataLoadTask from its file descriptor, and any other item
            // goes to RemoteInfoTask. Every success path ends in showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skips a fetch for the URL recorded in lastBadHtml, so a stream that gave
                        // HTTP or bad-HTML errors is not retried.
                        if (hasNewTrackInfoHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(final TrackMetadata2 streamInfo) {
                                    showTrackInfo(item, streamInfo, null);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two error codes record the URL; any other error
                                    // leaves lastBadHtml unchanged.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo(), null);
                        }
                    } else {
                        pendingItem = item;

                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadata(final TrackMetadata metadata) {
                                showTrackInfo(item, null, metadata);
                            }
                        };

                        if (item.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            pendingTask = task;
                            try {
                                String trackFileName = item.uri;
                                // With folder "music" and uri "a.mp3" the asset path is
                                // "music/a.mp3"; a null or empty folder uses the uri alone.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackFileName = folder + "/" + item.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(trackFileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    }
                                    );
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to load, the progress dialog is removed after this call returns
                    // and the failure is logged as an analytics event.
                    if (handler != null)
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        );

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * True for any non-null name that differs from the last failing URL; while lastBadHtml is
     * null, every non-null name qualifies.
     */
    private boolean hasNewTrackInfoHtml(String fileName) {
        return fileName != null && !fileName.equals(lastBadHtml);
    }

    /**
     * Loader callbacks call this; the work is posted to `handler`, which was created on the thread
     * that built the activity, so the dialog calls run there. It clears the pending state, removes
     * the progress dialog, fills the trackInfo fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata, final TrackMetadata tags) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;

                    // The shared empty stream info is compared by identity and treated like no
                    // stream data: only the item title is shown and the stream section stays
                    // empty.
                    if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
                        String lineTerminator = System.getProperty("line.separator");
                        String streamTitle = metadata.getSongTitle();

                        // A non-empty stream song title is put under the item title after a blank
                        // line, for example "Morning" then "Song A" gives "Morning", two line
                        // separators, "Song A".
                        trackInfoTitle = streamTitle.length() > 0
                                ? item.title + lineTerminator + lineTerminator + streamTitle
                                : item.title;

                        // Any non-zero status counts as online.
                        String summary = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        shoutcast = summary +
                            lineTerminator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            lineTerminator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            lineTerminator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            lineTerminator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags; for a stream they are
                    // blanked so their sections stay hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;

                    // Reset to 0 so a newly shown track starts at the top and does not inherit the
                    // scroll of the previous dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label reports whether this item's URL differs from the last
                    // failing one.
                    String result = hasNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", result);
                }
            }
            );
        }
    }

    /**
     * Examples: title "T", artist "A", year "Y" give "T (A, Y)". Album only gives "T (B)". A URL
     * item adds " " and the file name. Without a title, the file name is used alone. A null item
     * gives an empty description. A non-empty result is wrapped in the listening_to string; an
     * empty one is returned as is.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String extraInfo = title + " (";
                    if (hasArtist) {
                        extraInfo += artist;
                        if (hasAlbum)
                            extraInfo += ", " + album;
                        if (hasYear)
                            extraInfo += ", " + year;
                    } else if (hasAlbum) {
                        extraInfo += album;
                        if (hasYear)
                            extraInfo += ", " + year;
                    } else if (hasYear) {
                        extraInfo += year;
                    }
                    title = extraInfo + ")";
                }
                // For a remote item the URI follows the title after a space, e.g. "T (A) " plus
                // the URI.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                itemDescription = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }

        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    /**
     * Inflates the list menu. The share entry is forced into the toolbar when showShareAction is
     * set and removed otherwise. The refresh entry exists only when refreshNeeded; its reference
     * is kept for the spinner, and a refresh started before the menu existed starts the spinner
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private LocalBroadcastManager localBroadcast;

    /**
     * Handles share, shuffle, repeat, go-to-current, stop and refresh. Share takes the service's
     * now-playing text unless it is empty or equals no_track, adding the remote stream URI after a
     * space; with no service track it describes the playlist's current item; failing both it names
     * the app. Cases that leave `handled` false fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent;

        switch (item.getItemId()) {

            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();

                    // Text equal to the no_track string is a placeholder, so it is not shared as a
                    // song title.
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, streamTitle);
                    }

                    AudioItem liveItem = audioService.getCurrentItem();

                    if (liveItem != null && liveItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";

                        text += liveItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle cases leave `handled` false, so after changing the mode the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position and current track before expansion replaces the playlist,
            // so updatePlaylistView can scroll back.
            case R.id.refresh: {
                savePlaylistState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69005");

                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from the system write-settings screen: if the permission is now held, the saved
     * request continues with the storage-permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the player type, binds the audio service unless bound or binding, binds the cache
     * service, and registers the audio, ringtone and playlist receivers on the local broadcast
     * manager. Each receiver is registered only while its field is null, which onStop resets, so a
     * receiver is never registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type 3 travel with the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // Stores whether the bind request was accepted, not whether it has connected; onStop
            // unbinds whenever this is true.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
        }

        // Shows the current state at once; it does nothing until the service holds our playlist.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases both services, unregisters the three receivers, stops the progress
     * updates and the blinking, and collapses the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, because an expansion already saves its
        // result.
        if (playlistExpandable && !Radio69005_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so they are looked up again on the next use, since the controls may be recreated
        // before the activity restarts.
        titleView = null;
        seekBar = null;
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Blinking may stop on a hidden tick, so the time is forced visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshProgress();
    }

    /**
     * For an expandable list, reads the manager's status: EXPANDED leads to a new expansion, SAVED
     * to a reload with a one-day (86,400,000 ms) maximum age, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio69005_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    int appNameResId = -1;

    /**
     * Saves the scroll position and current track on every pause, and resets retainingInstance,
     * which onRetainCustomNonConfigurationInstance sets during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * this activity's preferences. -1 means no row is fully visible or the list is empty and is
     * stored as 0, the value updatePlaylistView uses by default.
     */
    private void savePlaylistState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the activity can
                // be stopped.
                editor.commit();
            }
        }
    }

    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    @Override
    protected void onResume() {
        super.onResume();
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    protected void onDestroy() {
        // The loader is cancelled so its callback does not post dialog work for a destroyed
        // activity.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play hands our playlist to the service and starts its current index, or index 0 without a
     * playlist. Previous and next go through the service only when it holds our playlist;
     * otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        Intent intent;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69005");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE using the stored mode from getShuffleMode
                // and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else  {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or repeat mode
                // counts as OFF, so the first press selects ONE_TRACK.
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
                }
                break;
        }
    }

    /**
     * Sets the mode on our playlist and on the service's, which may be a different object, then
     * persists its name under PLAYLIST_MODE so getShuffleMode and future builds use it. A null or
     * empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Changes the repeat mode through the service method and on our playlist, and persists its
     * name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A stored name is turned back into the enum with valueOf, so only names written by
     * setShuffleMode are expected there. Without one the order is our playlist's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void updateRefreshProgress() {
        boolean setProgress = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            setProgress = true;
        }

        progressWhenReady = setProgress;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner for a
     * refresh that has ended.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    private SharedPreferences getPrefs() {
        // A preferences file named after the audio activity, distinct from getPreferences, which
        // holds this activity's scroll state.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True when the service holds a playlist matching ours, whatever its playback state.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds our playlist; for example, playback
        // of another list still shows Play here.
        boolean showPause = playing && isPlayingOurPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the controls only when the service holds our playlist. With a track it sets the
     * title if the title view is unset, shows the position ("0:00" for -1) and restarts the
     * one-second updater while playing; without a track it shows "0:00". The buttons always follow
     * the playing state.
     */
    private void refreshPlayerUi() {
        if (audioService == null || !isPlayingOurPlaylist())
            return;

        if (audioService.hasTrack()) {
            if (titleView == null)
                setTitleText(audioService.getNowPlayingText());

            int currentPosition = audioService.getPosition();
            setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    // Brings the service's current track into a newly loaded playlist before handing it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service's playlist differs from our current field but is the same as the
            // new list, the new list's current index is set to the service's current item so the
            // highlight follows playback.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's index is kept when its item is the one playing; otherwise the
                // playing item is looked up in the new list, first as an item and then by URI, and
                // an index of -1 leaves the new list's current index as it is.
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

                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The playback state is copied whenever the service had a playlist, so the new list
            // shows the same state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private boolean progressWhenReady;
    private boolean refreshNeeded;

    /**
     * Ignores every broadcast unless the service holds our playlist. STATE_CHANGED drives the
     * buttons, the blinking and the time, and redraws the list. POSITION_CHANGED updates the seek
     * bar and time, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist())
                return;

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.PlaybackState constant, since valueOf
                // accepts no other value.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Redrawn after each state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. A real text is replaced by "" while the
                // service is stopped, unless the title already shows no_track, matching the
                // Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    /**
     * Stores the text before touching the view, so it is saved with the instance state even when
     * the title view does not exist yet.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Also true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Android 6 (API 23) writing system settings needs no runtime grant, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    // Receives the results of SetRingtoneService.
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
     * Records the request, then makes sure the storage permission is held. With the permission
     * granted it maps the request code to a ringtone type, calls setTrackAs and clears the pending
     * state. Otherwise it asks, after an explanation if the system suggests one, and
     * onRequestPermissionsResult continues with the same request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio69005.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setTrackAs(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAs(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setTrackAs(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request and, on OK, opens the system screen for writing settings for this
     * package; the result comes back to onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same listener handles both buttons and tells them apart by the `which` argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RINGTONE_TYPE value to its display string for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName = "";

        int type = ringtoneType;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneName;
    }

    /**
     * Request codes for the storage-permission step, used as the switch keys in
     * setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Values equal RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and are sent
     * to SetRingtoneService as RINGTONE_TYPE.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * -1 means no sound request is pending; each completion or refusal path resets both fields to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-live item. A ringtone
     * also needs telephony, while notification and alarm sounds do not. The work is handed to
     * SetRingtoneService with the item, the playlist folder and the type, and each failure shows
     * its own toast.
     */
    private void setTrackAs(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean mediaOK = Environment.MEDIA_MOUNTED.equals(state);
        if (mediaOK) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhone() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio69005.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * On grant, the stored track index is used with the type matching the request code; a refusal
     * or an empty result does nothing. Both pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Walks the playlist on a background thread and brings each cache entry in line with the files
     * and with playback. It returns true when any entry changed, and onPostExecute then redraws
     * the list. onStop cancels it, and each loop checks isCancelled before the next track.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parameters) {
            boolean changed = false;

            // Both fields are read once into locals so the whole pass uses the same playlist and
            // service even if the fields change meanwhile.
            Playlist list = playlist;
            AudioService currentService = audioService;
            if (list != null && audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still allows checking that cached files exist.
                boolean allowCacheAccess = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean allowDownloads = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean isPlayerPlaylist = list.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() stands in for its current item.
                    AudioItem currentItem = isPlayerPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int trackCount = list.size();
                    for (int i=0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);

                        if (item == null)
                            continue;

                        String fileName = item.uri;

                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fileName);

                            // A cached entry whose file is gone is marked uncached. A DOWNLOADED
                            // entry not yet marked cached becomes cached if its file exists and
                            // NONE if not.
                            if (cacheItem.cached) {
                                boolean cachedFileIsPresent = allowCacheAccess
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getCachedPath(cacheItem.fileName)).exists();

                                if (!cachedFileIsPresent) {
                                    audioCacheService.setItemCached(fileName, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = allowCacheAccess
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getCachedPath(cacheItem.fileName)).exists();

                                    if (cacheFileExists) {
                                        audioCacheService.setItemCached(fileName, true);
                                    } else {
                                        audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are queued again only when downloads are allowed and
                            // the item can be downloaded. A PLAYING or STREAMING entry that is not
                            // the service's current track becomes STOPPED.
                            if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayerPlaylist || !isCurrentTrack)) {
                                audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and it counts as a change even if
                        // the value was already set.
                        if (isPlayerPlaylist && isCurrentTrack) {
                            if (currentService.isPlaying()) {
                                if (currentService.isStreaming())
                                    audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (currentService.isPaused()) {
                                audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Audio service not bound
                    int trackCount = list.size();
                    for (int i=0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);

                        if (item == null)
                            continue;

                        String fileName = item.uri;

                        if (audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fileName);

                            if (cacheItem.cached) {
                                boolean cachedFileIsPresent = allowCacheAccess
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getCachedPath(cacheItem.fileName)).exists();

                                if (!cachedFileIsPresent) {
                                    audioCacheService.setItemCached(fileName, false);
                                } else {
                                    // A cached entry whose file is present needs nothing, so the
                                    // loop moves on without marking a change; for example, five
                                    // tracks all cached with files present give false.
                                    continue;
                                }
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean cacheFileExists = allowCacheAccess
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getCachedPath(cacheItem.fileName)).exists();

                                if (cacheFileExists)
                                    audioCacheService.setItemCached(fileName, true);
                                else
                                    audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A pass cancelled by onStop does not touch the list.
            if (isCancelled())
                return;

            Boolean changed = (Boolean) result;
            if (changed) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both install the manager's current
     * playlist with repeat off and the stored shuffle mode, sync it with the service and refresh
     * the list; LOADED also saves it and refreshes the controls. NOT_LOADED starts an expansion,
     * and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean localPlaylistInUse = false;

                // Decided before the field is replaced, because the comparison must use the
                // playlist the service may be playing from; a service with no playlist also counts
                // as using ours.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    localPlaylistInUse = true;

                // Read before the field changes, since getShuffleMode falls back to the current
                // playlist's mode when nothing is stored.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio69005_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio69005.this.playlist = playlist;
                    Radio69005.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                    Radio69005.this.playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track into the new list before the adapter draws
                    // it.
                    syncServicePlaylist(Radio69005.this.playlist);

                    updatePlaylistView();

                    savePlaylist();

                    // When the service was using our old playlist, or had none, it is given the
                    // new object so both keep sharing one list.
                    if (localPlaylistInUse) {
                        audioService.setPlaylist(Radio69005.this.playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // Resumes the blinking for a paused track on the newly loaded playlist.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean localPlaylistInUse = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    localPlaylistInUse = true;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio69005_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio69005.this.playlist = playlist;
                    Radio69005.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                    Radio69005.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio69005.this.playlist);

                    updatePlaylistView();

                    // No save here, unlike LOADED, because refreshPlaylist asks the manager to
                    // save after expanding.
                    if (localPlaylistInUse) {
                        audioService.setPlaylist(Radio69005.this.playlist);
                        audioService.playerType = 3;
                    }

                }

                stopRefreshProgress();

            } else if ("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives the manager the current playlist, then sends SAVE with the playlist file name; a
     * PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69005.PlaylistManager.action.SAVE", null, this, Radio69005_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69005_playlist.json");
        Radio69005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * ARGB value with alpha 0xDF (223 of 255) over white, used until applyToolbarColors sets a
     * themed tint.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarAccent = 0xDFFFFFFF;

    /**
     * Saves the pending item, the last failing stream URL, the dialog flag and contents, the
     * spinner and refresh flags, expandability and the title text, so onCreate and the managed
     * dialogs can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll value is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the scroll position so the dialog can be restored to it after a configuration change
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
}
