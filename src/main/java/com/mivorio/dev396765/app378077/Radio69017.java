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
 * Receives clicks from the control buttons, row clicks and row context menu requests from
 * AudioListAdapter, and routes all of them through the single playlist field and the bound audio
 * service.
 */
public class Radio69017
        extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    private static boolean sRestoreOnStart = true;

    /**
     * One file name serves the LOAD, SAVE and EXPAND requests and the load intent built for
     * downloads, so a playlist saved in onStop or after expanding is the same file that the next
     * LOAD reads back.
     */
    private static final String PLAYLIST_FILENAME = "Radio69017_playlist.json";
    /**
     * 86,400,000 ms is 24 hours. It is sent as the MAX_AGE extra of a LOAD request from onCreate
     * and onRestart; onCreate sends 0 instead while a track info dialog is open or being fetched.
     */
    private static final long REFRESH_INTERVAL_MILLISECS = 86400000L;
    /**
     * Written into audioService.playerType and into the PLAYER_TYPE extra each time this activity
     * hands the service its playlist or starts it, so the service and the intents carry the same
     * type value.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;
    /**
     * Dialog id for the finished track info dialog; onCreateDialog builds it and onPrepareDialog
     * fills it from the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog id for the progress dialog shown while track info is fetched; its onPrepareDialog is
     * where the fetch task is chosen and started.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Each of these three codes serves three purposes at once: context menu group id, permission
     * request code and pendingPermissionRequest value. Because of this, onRequestPermissionsResult
     * can map the returned code straight to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request. It differs from the codes 1 to 3 so the two result paths stay
     * apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys inside the AUDIO_PREFERENCES file. The mode enums are stored by name() and read back
     * with valueOf, so renaming an enum constant makes an old stored value fail to parse.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Used only as the SharedPreferences file name in getAudioPreferences.
     */
    private static final String AUDIO_PREFERENCES = "com.mivorio.dev396765.app378077.AudioActivity";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Header color from onToolbarSwatchReady, used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * in the instance state and compared with R.string.no_track to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it stays null until
     * the first connection, so almost every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again on connection; onStop unbinds
     * only when it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created on each cache service connection and cancelled in onStop, so at most
     * one task started here runs per bound period.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its views and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, saved across recreation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Dialog texts written by showTrackInfo and saved and restored through the instance state, so
     * a recreated activity can redraw an open info dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog opens and cleared in
     * showTrackInfo, on cancel or on failure, so a non-null value means a fetch is in progress; it
     * is saved as a Parcelable for recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask2 infoTask;
    /**
     * Uri of the last stream whose info request reported an error. isNewTrackInfoHtml compares
     * against it, so that stream is not requested again and empty stream info is shown for it
     * instead.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateAdapter or onServiceConnected plays track 0 once both the playlist and the
     * service are present, then clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu has not been created or the refresh
     * item was removed; hideRefreshItem then only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists get one.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Current playlist shown by the adapter. After a service connection it can be the service's
     * own instance, so index changes made here and in the service act on one object.
     */
    private Playlist playlist;
    private TrackInfoTask playlistTask;
    /**
     * Found only when a Stopped broadcast arrives and cleared in onStop; while it is null,
     * position updates go to the time text alone.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate then fills it from AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Ringtone request and track index kept across the write-settings screen and the storage
     * permission dialog; -1 means nothing is pending, and every completion or refusal path puts
     * both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reusable Toast, created on first use in showToast.
     */
    private Toast toast = null;
    /**
     * Colors applied to the controls by applyThemeColors; these start values remain only until the
     * theme lookup succeeds or a swatch arrives.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback and serviceBinding when a bind is issued;
     * onStart binds only when both are false and onStop unbinds when either is true, which keeps
     * bind and unbind calls paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu entries; with these start values the ringtone,
     * notification and alarm entries are not added, while share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick will apply to the time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructed the
     * activity; dialog removal and showTrackInfo's UI work go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * service and playlist are ready and then reset to -1, even when updateAdapter decides not to
     * play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the audio service on connection and reconciles its playlist with the one this
     * activity holds, then starts any requested auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceRef.get(), which can return null;
            // that is why the following blocks test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons first, so the screen reflects whatever the service
            // was already doing before this activity connected.
            refreshPlaybackUi();

            // A service that is paused on this playlist makes the time text blink, just as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has a non-empty playlist with the same identity, so its
                // instance replaces ours and index and state are shared; the service has no
                // playlist or an empty one, so it receives ours; or it plays a different non-empty
                // list, which is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        // The adapter is pointed at the service's instance too, so row highlights
                        // follow the index the service moves.
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over autoPlayPending; the
                // return skips the second check, and both requests are cleared so a reconnection
                // does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, gives the cache service its file names and starts a CacheSyncTask that
     * reconciles cache states with the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The current-file name and the load name differ; requestLoad receives this screen's
            // own cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio69017_cache.dat");
            // The activity field is set before execute because doInBackground reads the playlist
            // and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio69017.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the playlist task reference along with the bound flag.
            playlistTask = null;
        }
    };

    // Toggles the current-time view on and off while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick applies the stored visibility and then flips it, so successive ticks
                // alternate between visible and invisible.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service's position and posts itself again one
     * second later while the service is playing; when playback stops the chain ends by itself.
     * refreshPlaybackUi removes pending posts before starting a new chain so only one runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();

                // A position of -1 means the service has none; the seek bar still receives the
                // value and the text shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar the time view carries the chain. setCurrentTimeText runs
                // first and looks the view up if needed, so timeCurrentView is set when the post
                // happens, provided the layout contains it.
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setCurrentTimeText(formatTime(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lowercases the type name and appends a suffix, giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Formatting is left entirely to TimeFormatter; the position is passed in the same units the
     * service reports.
     */
    static String formatTime(int position) {
        String s = TimeFormatter.format(position);

        return s;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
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
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is handed to the service before the play action so the service
                    // plays this list; the track index is the playlist's current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    // Explicit intent: the action string comes from the service and the component
                    // is the service's own class, so startService delivers it to the running
                    // instance.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69017");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            case R.id.next:
                // Same split as previous: the service advances only when it holds this playlist,
                // otherwise the local playlist advances with reason MANUAL and only the list
                // changes.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL turns back into SEQUENTIAL, and SEQUENTIAL
                // becomes SHUFFLE; the toast text states the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a
                // null mode counts as OFF, so the first tap then selects ONE_TRACK, which
                // setRepeatMode still sends to the service and stores.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                }
                break;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69017");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu,
            final int trackIndex) {
        // An invalid index leaves the menu empty, without even a header.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; the notification and alarm entries depend only
        // on their switches.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(REQUEST_RINGTONE,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(REQUEST_NOTIFICATION,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(REQUEST_ALARM,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4,
                    trackIndex,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index written by onCreateTrackMenu; -1 goes straight to the
        // superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean playStarted = false;
        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    // trackInfoItem must be set before showDialog, because onPrepareDialog for the
                    // progress dialog reads it to pick and start the fetch task.
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case REQUEST_RINGTONE:
                if (ringtoneEnabled) {
                    // The ringtone flow runs in a fixed order: write-settings permission, then
                    // storage permission, then setAsRingtone. Without the first,
                    // requestWriteSettingsPermission stores the request so onActivityResult can
                    // resume it.
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case REQUEST_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case REQUEST_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // buildTrackLabel returns an empty string for an item with neither
                            // title nor uri, and the share text then falls back to the
                            // listening_to text with the app name.
                            String label = buildTrackLabel(item);
                            String description = label.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                    : label;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download-then-play: a play intent for this track is wrapped in a PendingIntent and
            // handed to the cache service, which is given it as the intent to start once the
            // download completes.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.next(). With
                        // flags 0, a second getService call with the same code and an equal intent
                        // would return the existing PendingIntent with its old extras, so the
                        // track index or title could be stale.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio69017_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for a LOAD of the same
                        // playlist file, with its own request code from IdGenerator.
                        Intent loadIntent = Radio69017_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same uri, autoplay flag and pending intent is sent
                            // through startService, which also works before a connection exists.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            // Marks that playback was requested so the play event is tracked once
                            // after the switch.
                            playStarted = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download without playback; the unbound fallback sends AUTOPLAY false and
            // no pending intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                playStarted = true;
                break;

            // Pause is sent only when the service holds this playlist and the chosen row is its
            // current track, so pausing from another row or list does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets the stored progress of the track to 0. If it is the service's current track
            // of this list the player is released first; the rows are redrawn only when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, directly when bound and otherwise through a DELETE intent
            // to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // One Play event per selected item that started playback, covering groups 11, 14 and 15.
        if (playStarted) {
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio69017");
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69017_activity_title);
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
        // Delegates to the shared static checker with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69017_activity_title);

        // needs to follow super.onCreate()
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID); // so we don't get the old id back

            // inflate returns the inflated view; a null result hides the stub so no empty space is
            // left.
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The button fields are null on a fresh instance, so each is looked up once and wired to
        // this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the recycler's own size, so fixed size skips relayouts of the
        // container on data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share texts use it for the app name.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean hasActiveTrackInfo = false;
        // Keys match those written in onSaveInstanceState. A non-null GettingTrackInfo item means
        // a fetch was running, which later makes the playlist load accept a stored file of any
        // age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasActiveTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again immediately, before any service connects.
            if (statusText != null) setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track to start on once the service is connected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager is asked whether work is in flight. If none is, this screen starts it; if
        // some is, the result broadcast will deliver the playlist, so nothing is loaded twice.
        if (!Radio69017_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist is loading or expanding.  We need to load or
            // build the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69017_track_types, R.array.Radio69017_track_files);

            if (playlistExpandable) {
                // This is an expandable playlist.  Load it from storage; when
                // track info is being shown, accept it regardless of age.
                needRefreshAction = true;

                // Worked values: with the info dialog open or a fetch in progress staleAge is 0;
                // otherwise it is 86,400,000 ms, the 24-hour refresh interval.
                long staleAge = ((showingTrackInfo || hasActiveTrackInfo) ? 0 : REFRESH_INTERVAL_MILLISECS);
                loadPlaylist(staleAge);
            } else {
                // This is a non-expandable playlist.  Just build it from the
                // resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio69017/radio_playlist_378077_396765_69017";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio69017_track_files,
                        R.array.Radio69017_track_titles,
                        R.array.Radio69017_track_descriptions,
                        R.array.Radio69017_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id refreshPlaylist gives the expanded list,
                // so both playlists are recognised as this screen's list.
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                // The resource-built playlist is available now, so the adapter is bound in
                // onCreate rather than on a broadcast.
                updateAdapter();
            }
        } else {
            // A playlist is loading or expanding.  The adapter is updated
            // when the PlaylistManager broadcasts its result.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69017_track_types, R.array.Radio69017_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet, so hideRefreshItem records
            // startProgressWhenReady and onCreateOptionsMenu shows the progress once the item is
            // created.
            if (Radio69017_PlaylistManager.isExpanding(this)) {
                hideRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentBannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentBannerLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task and clears
                        // trackInfoItem, so onSaveInstanceState no longer records a fetch;
                        // removeDialog discards the cached dialog so the next showDialog builds a
                        // fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a progress request made before the menu existed, such as the one from
            // onCreate while the manager is expanding.
            if (startProgressWhenReady) hideRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retVal = super.onCreateOptionsMenu(inflater, menu, true);

        return retVal;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentBannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentBannerLayout);
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        Playlist.ShuffleMode mode = null;
        String description = null;

        switch (item.getItemId()) {
            case R.id.share:
                String label = "";
                // The share text prefers what the service reports as now playing, if it has a
                // track. Example: now-playing text "X" and a remote current item with uri "u" give
                // the listening_to text for "X", then a space and "u".
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackLabel = audioService.getNowPlayingText();
                    if (currentTrackLabel != null && currentTrackLabel.length() > 0 && !currentTrackLabel.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, currentTrackLabel);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (label.length() > 0) label += " ";
                        label += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    label = buildTrackLabel(audioItem);
                }

                if (label.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    description = getString(R.string.listening_to, appName);
                } else {
                    description = label;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);

                retVal = true;
                break;

            // retVal stays false after switching shuffle mode, so the item also reaches the
            // superclass handler.
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                retVal = false;
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                retVal = false;
                break;

            // Repeat items are handled only when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;

            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                retVal = true;
                break;

            case R.id.refresh:
                // The scroll position and playback state are stored before the refresh starts, so
                // the list can be restored by updateAdapter after the new playlist arrives.
                savePlaybackState();
                refreshPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69017");
                Analytics.trackEvent("Radio", "Refresh", null);
                retVal = true;
                break;

            default:
                break;
        }

        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Filled only while showingTrackInfo is set, which showTrackInfo sets before calling
            // showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title message instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        String message = getString(R.string.track_has_no_title);
                        titleText.setText(message);
                    }
                }

                View labelView = null;
                TextView textView = null;
                View lineView = null;

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // trackInfoScrollY is 0 for newly fetched info and the saved offset after
                        // recreation.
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
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Three fetch paths: a live stream uses StreamInfoTask unless its uri is the one that
            // failed last time, an asset uses MetadataLoadTask on an opened file descriptor, and
            // any other file uses RemoteInfoTask on the uri. Each stores its task in infoTask so
            // it can be cancelled.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failing uri is remembered, so the next request for the same
                                // stream skips the network and shows empty stream info.
                                lastBadTrackInfoHtml = item.uri;
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // A stream that failed before is shown at once with the shared empty
                        // stream info, which showTrackInfo recognises by identity.
                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo(), null);
                    }
                } else {
                    trackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            showTrackInfo(item, null, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                        infoTask = metadataTask;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder. Example: folder
                            // "f" and uri "a.mp3" open "f/a.mp3"; a null or empty folder opens
                            // "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws IOException, for example when the asset does not
                            // exist; the catch then clears the fetch state and closes the progress
                            // dialog.
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // The removal is posted so it runs after the showDialog call that
                                // triggered this preparation has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is closed the same way and an error
                // event is tracked.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }

                Analytics.trackEvent("Radio",
                        "Show Track Info",
                        "Error (AudioItem null)"
                        );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // pendingPermissionTrack holds the track index here. grantResults can be empty when the
        // request is interrupted, which counts as a denial.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // An empty grantResults array fails the length test, so no setAsRingtone call is
                // made for it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed on to the superclass, so a stale
        // index is never reused by a later request.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdHelper.reset();

        PlaylistStatus status = Radio69017_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(REFRESH_INTERVAL_MILLISECS);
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
        // Set before the superclass call; onPause resets it to false.
        retainingInstance = true;

        Object result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is in progress, and that presence is what onCreate
        // checks.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, and only onStop clears it, so an
            // outstanding bind is not repeated when onStart runs again.
            serviceBinding = true;

            // Start the service and bind to it
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE extra travel in the bind intent.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // A failed bind returns false, so the flag stays false and onStop will not try to
            // unbind a connection that was never made.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service updates arrive through LocalBroadcastManager, which delivers only broadcasts
        // sent within this app process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If the service is already connected the controls update now; otherwise
        // onServiceConnected does it later.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the current playlist is expandable and no playlist is being
        // saved or expanded, save it.
        if (playlistExpandable && !Radio69017_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task is cancelled before unbinding because its loop keeps reading the cache service
        // through the activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service; the service itself keeps running.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress; both flags are cleared so the next
            // onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next refreshPlaybackUi look the view up and write the
        // now-playing text again, since it writes the title only when this field is null.
        trackTitleView = null;
        seekBar = null;
        // Stops progress updates posted on the time view while the screen is not visible.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

        showRefreshItem();
        // onServiceConnected starts the blink again while paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int accentColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    /**
     * Chooses themeColor from the toolbar theme's primary color when accentColor is -1, otherwise
     * from accentColor, derives themeAccentColor from it, and tints the play, pause and stop icons
     * and both texts with themeColor. If the theme attribute does not resolve, themeColor keeps
     * its previous value.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
                themeColor = baseColor;
            }
        } else {
            themeColor = accentColor;
        }

        themeAccentColor = themeColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), themeColor);
        }

        // Tints are applied through SRC_IN, so the icon shapes keep their outline and take the
        // theme color as their fill.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called from fetch callbacks with stream metadata or file tags, either possibly null. It
     * clears the fetch state at once and posts the dialog work to the handler, so the views are
     * changed on the handler's thread whichever thread the callback ran on.
     */
    void showTrackInfo(final AudioItem item,
                       final TrackMetadata2 metadata, final TrackMetadata tags) {
        infoTask = null;
        // Cleared before the post so a state save in between no longer records a running fetch.
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Identity comparison: only the shared instance from getEmptyStreamInfo counts
                    // as empty, and it yields just the item title with no stream section.
                    if (metadata == null ||
                            metadata == TrackMetadata2.getEmptyStreamInfo()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators, then "Song"; an empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title +
                                            nl +
                                            nl +
                                            metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the system line separator: status (offline when
                        // status is 0, online otherwise), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(
                                metadata.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online) +
                                nl +
                                getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                nl +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                nl +
                                getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                nl +
                                getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // Artist, album and year come from a file's tags; otherwise they are cleared
                    // so values from a previous item never show.
                    trackInfoArtist = tags != null ? tags.artist : "";

                    trackInfoAlbum = tags != null ? tags.album : "";

                    trackInfoYear = tags != null ? tags.year : "";

                    trackInfoDescription = item.description;

                    // Newly shown info starts at the top of the dialog.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The tracked label reports whether the uri differs from the last failed
                    // stream uri.
                    boolean valid = isNewTrackInfoHtml(item.uri);
                    String label = valid ? "Valid 7.html" : "Invalid 7.html";

                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            label
                            );
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri whose stream info request failed last; true otherwise.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastBadTrackInfoHtml);
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the location
     * the cache service maps that path to. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Adopts the given playlist into the service, carrying over the current track
    // position from the service's playlist when both refer to the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, carrying over the service's current track when both
        // describe the same list. Example: the service's list has index 4, but the item there is
        // not the service's current item; that item is found at 6 in the new list, so the new
        // list's index becomes 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's list with the new one; when they match, only the playback state is
                // copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different list is left alone: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise the item is searched in the new list by object and then by
                    // uri, and stays -1 when nothing matches.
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
                    // An index not found or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state as
                // the one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stopping leaves the time text visible, whichever phase the blink was in; nothing happens
     * while the time view has not been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the refresh item's action view, used here as the progress display, and clears any
     * pending request so onCreateOptionsMenu does not show the progress again.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it stores the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void hideRefreshItem() {
        boolean pending = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Asks the manager to read the saved playlist file, passing staleAge as the maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long staleAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.action.LOAD",
                null,
                this,
                Radio69017_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
                staleAge);

        startService(intent);
    }

    /**
     * Moves the local current index first, then starts the track only when the adapter has an item
     * at that index and the service is connected; otherwise only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter radioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = radioListAdapter != null ? (AudioItem) radioListAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Unlike the play button, this intent carries no PLAYER_TYPE extra; the type is set
            // directly on the service just before.
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the title view reference makes refreshPlaybackUi write the new track's
            // now-playing text.
            trackTitleView = null;

            // Without a live connection the play intent is also used to bind, and
            // onServiceConnected refreshes the UI once it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates title, time and buttons only while the service holds this playlist. The title is
     * written only when trackTitleView is null, and a playing service restarts the one-second
     * progress chain after removing any pending post.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) return;

        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String t = audioService.getNowPlayingText();

                    setTrackTitleText(t);
                }

                int currentPosition = audioService.getPosition();
                // A position of -1 shows 0:00, matching progressUpdater.
                String s = currentPosition != -1 ? formatTime(currentPosition) : "0:00";
                setCurrentTimeText(s);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Pause shows only while the service plays this playlist; in every other case play shows. Both
     * buttons are looked up lazily because onStop never clears them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the time view up on first use, so callers can set text before any other code has found
     * it.
     */
    private void setCurrentTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(s);
    }

    /**
     * statusText is updated even when the title view is missing, so the text can still be saved
     * and restored.
     */
    private void setTrackTitleText(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(s);
    }

    /**
     * True whenever the service holds a list with this playlist's identity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String buildTrackLabel(AudioItem item) {
        String label = "";
        // Example: title "T", album "A", no artist, year "1999" give "T (A, 1999)". A shareable
        // uri "u" then gives "T (A, 1999) u". Without a title the uri alone is used. A null item
        // gives an empty result.
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            String itemLabel = title;
            // Example with no album: title "T", artist "B" and year "2000" give "T (B, 2000)"; a
            // title alone gives "T" with no brackets.
            if (hasAlbum || hasArtist || hasYear) itemLabel += " (";
            if (hasAlbum) {
                itemLabel += album;
                if (hasArtist) itemLabel += ", " + artist;
                if (hasYear) itemLabel += ", " + year;
            } else if (hasArtist) {
                itemLabel += artist;
                if (hasYear) itemLabel += ", " + year;
            } else if (hasYear) {
                itemLabel += year;
            }
            if (hasAlbum || hasArtist || hasYear) itemLabel += ")";

            // Remote items get their uri appended after a space; other items never show their uri
            // when they have a title.
            boolean isShareable = item.isRemote();
            if (isShareable) {
                if (itemLabel.length() > 0) itemLabel += " ";
                itemLabel += item.uri;
            }

            label = itemLabel;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            label = item.uri;
        }

        // The label is wrapped in the listening_to text, while an empty label stays empty, which
        // callers test to choose their fallback text.
        String result = label.length() > 0 ? getString(R.string.listening_to, label) : "";

        return result;
    }

    /**
     * Stores the request, then either runs setAsRingtone at once when storage write access is
     * already granted, explains and asks through a confirm dialog when the system wants a
     * rationale, or asks directly. The request code of the permission call is the ringtone
     * request, so onRequestPermissionsResult knows which type to set.
     */
    private void ensureStoragePermission(int request,
                                         int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionTrack = trackIndex;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button uses the stored pending request as the
                                // permission code, since the dialog's answer arrives after this
                                // method has returned.
                                ActivityCompat.requestPermissions(Radio69017.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;

                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  request);
            }
        } else {
            switch (request) {
                case REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The granted path finishes here, so the pending values are cleared at once.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Stores the request and asks for confirmation. Confirming opens the system write-settings
     * screen for this package, whose result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS; declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int request,
                                                int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;

                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Gives the display name of a RingtoneManager type for error messages; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String result = getString(res);

        return result;
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid item that is not a live
     * stream and, for ringtones only, telephony, showing a toast for the first check that fails.
     * The item, the playlist folder and the type are then handed to SetRingtoneService, whose
     * result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex,
                               int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) :
                    null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             ringtoneTypeName(type)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     ringtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null messages are skipped. One Toast is reused, so a new message replaces the text
     * of the one on screen instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Named preferences file shared by the shuffle and repeat settings.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences settings = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        return settings;
    }

    /**
     * Before Android M every app may write system settings, so the runtime check applies only from
     * M onward.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        boolean result;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be two
     * objects, then stores it with a synchronous commit. A toast is shown only for a non-empty
     * message; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                 String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A stored mode wins. Without one the mode comes from the local playlist, then the service,
     * then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getAudioPreferences().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the mode on the service and the local playlist and stores it with a synchronous commit;
     * the toast follows the same rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, clickListener).setNegativeButton(R.string.cancel_button, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Puts a playlist with only id, path and modes into the manager, then asks it to expand from
     * the four resource arrays and save the result under PLAYLIST_FILENAME, and shows refresh
     * progress. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio69017_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio69017/radio_playlist_378077_396765_69017";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Same id and path as the resource-built playlist in onCreate.
        builder.id = getClass().getName();
        Radio69017_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio69017_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio69017_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio69017_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio69017_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        hideRefreshItem();
    }

    /**
     * Hands the current playlist to the manager through its static setter and then sends SAVE with
     * the shared file name; the setter runs before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.action.SAVE",
                null,
                this,
                Radio69017_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Radio69017_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * stored list position. Finally it starts a requested auto-play, but only when the service is
     * stopped, or paused on a different playlist, so playback of this list is not restarted.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio69017));
        } else {
            AudioListAdapter radioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (radioListAdapter != null) radioListAdapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // listIndex is written by savePlaybackState into the activity's own preferences file
            // and defaults to the first row.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayTrack);
                // The explicit track request is consumed even when the service state prevents
                // playing it.
                autoPlayTrack = -1;
            } else {
                // With no request of either kind, the method ends without touching
                // autoPlayPending.
                if (!autoPlayPending) return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, when a playlist
     * exists, its playback state name and current index, all with a synchronous commit.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) position = 0;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    String playbackState = playlist.playbackState.name();
                    editor.putString("playerState", playbackState);

                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }

                editor.commit();
            }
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
     * Turns playlist manager broadcasts into screen updates: a loaded or expanded playlist
     * replaces the field and is synced with the service, a load that found nothing starts an
     * expansion, and an expansion error restores the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; the service takes the new one when it had none or was on this
                // screen's list.
                boolean assignToService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Each loaded playlist starts with repeat off and the stored shuffle mode,
                // whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio69017_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist field is assigned before this call because
                    // syncWithServicePlaylist compares the service's list with the field.
                    syncWithServicePlaylist(playlist);

                    updateAdapter();
                    // The loaded playlist is saved back at once under the shared file name.
                    savePlaylist();

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    refreshPlaybackUi();

                    // Restarts the blink when the service is paused on the newly loaded list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist isn't in storage or is stale, so expand it.
                refreshPlaylist();
                return;
            }

            if ("com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving here, because the EXPAND request
                // already asked the manager to save after expanding.
                boolean assignToService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio69017_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    updateAdapter();

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                // The refresh item returns to normal even when the manager delivered no playlist.
                showRefreshItem();
                return;
            }

            // The two tests together pass only for the ERROR action. The status extra is parsed
            // with valueOf, and only ERROR_EXPANDING changes the screen.
            if (!"com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app378077.Radio69017.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            showRefreshItem();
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
     * Turns audio service broadcasts into control updates, and ignores all of them while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show the pause button and stop blinking, Stopped resets
                // seek bar, time and buttons, and Paused shows play and starts blinking. Every
                // state change then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            String t = audioService.getNowPlayingText();
                            setTrackTitleText(t);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // This is the one place the seek bar is looked up.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A stop blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    String s = formatTime(currentPosition);
                    setCurrentTimeText(s);
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    String s = formatTime(currentPosition);
                    setCurrentTimeText(s);
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track message; non-empty text arriving while the
                // service is stopped blanks the title unless it already reads no-track.
                String t = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (t == null || t.length() == 0) {
                    t = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    t = "";
                }

                setTrackTitleText(t);
            } else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on
    // disk, the network state and what the audio service is currently playing.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist and both
         * services through it from the background thread.
         */
        Radio69017 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changesNeeded = false;
            // Runs only with a playlist and a bound cache service, and returns true when any cache
            // state was changed so that onPostExecute redraws the rows.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads are resumed below only when NetworkState allows downloads.
                boolean canQueue = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean isServicePlaylist = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the item compared
                    // against, and the service-item updates below are skipped because
                    // isServicePlaylist is false.
                    AudioItem serviceItem = isServicePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    // The cached flag is kept only when storage is readable and the
                                    // file exists. Either one missing clears it.
                                    if (!(storageReadable && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changesNeeded = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesNeeded = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                if (canQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isServiceItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesNeeded = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (isServicePlaylist && isServiceItem) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changesNeeded = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changesNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the cached flags are reconciled; play
                    // states and queued downloads are left unchanged.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changesNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean r = (Boolean) result;
            if (!isCancelled() && r && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
