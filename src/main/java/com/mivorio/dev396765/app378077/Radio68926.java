/*
 * Shows one fixed radio playlist in a RecyclerView and drives playback through a bound
 * AudioService and a bound AudioCacheService. The playlist is loaded, expanded from resource
 * arrays or saved by starting Radio68926_PlaylistManager, which hands results back through its
 * static playlist and local broadcasts that PlaylistManagerReceiver applies. AudioServiceReceiver
 * and a one-second progress runnable keep the title, elapsed time, seek bar and play/pause buttons
 * in step with the service, but only while the service plays this playlist. onStart binds both
 * services and registers the three receivers, and onStop undoes all of it, so any service
 * reference may be null between those calls. Context menu entries and options items start ringtone
 * setting (after write-settings and storage permission steps), sharing, cache downloads and a
 * two-stage track info dialog.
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
 * Activity that is itself the click listener for the control buttons and the row click and row
 * menu listener for the AudioListAdapter it creates in refreshPlaylistView.
 */
public class Radio68926 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    // CONSTANTS
    private static final String PLAYLIST_TAG = "Radio68926_playlist";
    /**
     * The same file name goes into every load, save and expand request and into the load intent
     * for the cache's autoplay, so all of them read and write one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = PLAYLIST_TAG + ".json";
    /**
     * Joined with PLAYLIST_ID as "Radio68926/radio_playlist_378077_396765_68926" to form the
     * builder path used both in expandPlaylist and when onCreate builds the playlist straight from
     * resources.
     */
    private static final String PLAYLIST_DIR = "Radio68926";
    private static final String PLAYLIST_ID = "radio_playlist_378077_396765_68926";

    /**
     * Carries the row position to AudioService in every play intent built here, whether sent
     * directly or wrapped in a PendingIntent for the cache service.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app378077.extra.TRACK_INDEX";
    /**
     * Player type extra; every intent built here puts the constant 3 in it, and
     * AudioServiceReceiver reads it back without using the value.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app378077.extra.PLAYER_TYPE";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME";

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event"; callers invoke it without
     * keeping the result.
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent is
     * reachable under the "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the parent class names from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Codes 1 to 3 serve twice: as runtime permission request codes and as the value kept in
     * pendingRequestCode, so onRequestPermissionsResult and requestStoragePermissionThenSet map
     * each one to a RingtoneManager type.
     */
    private static final int SET_AS_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_AS_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_AS_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request. It must differ from codes 1 to 3.
     */
    private static final int CAN_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids: showDialog creates through onCreateDialog and refreshes through
     * onPrepareDialog, and removeDialog drops the loading dialog so the next showDialog starts a
     * new load.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int LOADING_TRACK_INFO_DIALOG_ID = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_RINGTONE = 1;
    /**
     * Context menu group ids select the action in onContextItemSelected, while the item id carries
     * the row position. The values must stay distinct, and none may equal a group the superclass
     * handles.
     */
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE_MANAGEMENT = 4;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_PLAY_ANY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_PAUSE_CURRENT = 16;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_STOP_CURRENT = 17;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_DELETE = 19;

    /**
     * Set true when the system retains a non-configuration instance and reset to false in onPause.
     */
    private boolean retainingInstance;

    // CONTROLS
    protected RecyclerView recyclerView;
    /**
     * Kept so the first completely visible row can be saved as "listIndex" and scrolled back to
     * when the list is refreshed.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The seek bar, time and title views are looked up lazily and seekBar and trackTitleView are
     * cleared in onStop, so each use tolerates null and looks the view up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; until then startRefreshAnimation only
     * records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    // DATA
    private Playlist playlist;
    /**
     * Held only to be cleared when the cache service disconnects.
     */
    private TrackInfoTask playlistLoader;
    /**
     * Refreshed from PodcastPreferences in onStart; intents sent from here put the literal 3 in
     * the player type extra rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row to start once the service and playlist are both ready, read from the "AutoPlayTrack"
     * intent extra; -1 means none, and the first consumer resets it so it plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no autoPlayTrack is given, the first row is played once the service connects or
     * the list refreshes; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist that needs expanding; then loading, saving
     * on stop and the refresh action all go through the playlist manager.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * 0xdfffffff is white with alpha 0xdf, used until applyThemeColors sets a themed colour.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor;
    private int accentColor = 0xdfffffff;
    /**
     * Ringtone request code and row that wait across the permission rationale, the settings screen
     * and the permission result; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Resolved once in onCreate and used to name the app in share text when a track yields none.
     */
    int appNameResId = -1;
    /**
     * Content of the track info dialog, filled by TrackInfoMetadataCallback or showTrackInfo and
     * saved in onSaveInstanceState so the dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured on save and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is up; its OK button and cancel listener reset it.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, saved and restored with the instance and compared with
     * the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    // SERVICES
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so it is false when binding was refused and onStop then
     * skips unbindService.
     */
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding is raised before bindService so onStart and playTrack do not bind twice while
     * a connection is pending, and serviceBound turns true once it connects; onStop clears both
     * after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // CONFIGURATION
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean showShareAction = true;

    // TRACK INFO
    AudioItem pendingTrack;
    TrackInfoTask2 trackInfoTask;
    /**
     * Last stream URL whose info lookup failed; volatile so a write made on another thread is seen
     * by isNewBadHtml on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Remembers a refresh animation that was asked for before the menu item existed;
     * onCreateOptionsMenu starts it then, and the flag survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * statusText is stored before the view lookup, so the text is still saved and restored even if
     * the title view is missing.
     */
    private void setTrackTitle(String s) {
        this.statusText = s;
        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Looks the time view up on first use and ignores the call when the layout has none.
     */
    private void setElapsedText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Marks the row current in the local playlist, then asks the service to play it with that
     * index. Nothing is sent while audioService is null; onServiceConnected and
     * refreshPlaylistView handle the auto-play case later.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem song = null;
        if (adapter != null) {
            // The item comes from the adapter, so a position the adapter cannot resolve stops the
            // request even though the playlist index is already set.
            song = (AudioItem)adapter.getItem(track);
        }
        if (song != null) {
            if (audioService != null) {
                // The service is given this playlist first so the index in the intent refers to
                // its rows.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // Explicit intent naming the service class with the service's own play action,
                // carrying the row index.
                Intent tapIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                tapIntent.putExtra(EXTRA_TRACK_INDEX, track);
                startService(tapIntent);
                // Clearing the reference makes the next updatePlaybackUi fetch the now playing
                // text from the service again.
                trackTitleView = null;
                // startService alone does not connect the activity, so an unbound activity also
                // binds; onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(tapIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the "REPEAT_MODE" preference, and
     * shows the reason as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String reason) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the preference is stored before the method
                // returns.
                editor.commit();
            }
        }
        if (reason != null && reason.length() > 0) {
            showToast(reason);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other value throws
     * IllegalArgumentException; every caller here passes one of the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Records the pending request and asks the user to let the app change system settings. OK
     * opens the system write-settings screen for this package, whose return reaches
     * onActivityResult with CAN_WRITE_SETTINGS_REQUEST; Cancel or back clears the pending state.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI sends the settings screen straight to this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Records the pending request, then either asks for storage permission (with a rationale first
     * when the system says one is due) or, when permission is already held, starts the ringtone
     * service at once and clears the pending state.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // True when the user has declined before, so the explanation is shown and the request
            // is only made after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68926.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The answer arrives in onRequestPermissionsResult with requestCode, which maps it
                // back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: code 1 gives TYPE_RINGTONE, 2 gives TYPE_NOTIFICATION and 3 gives
            // TYPE_ALARM; other codes do nothing.
            switch (requestCode) {
                case SET_AS_RINGTONE_PERMISSION_REQUEST:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_PERMISSION_REQUEST:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_PERMISSION_REQUEST:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Does nothing unless the service is bound and playing this activity's playlist, so another
     * screen's playback never overwrites these controls.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the view reference was dropped, as after
                // playTrack or onStop, so a title set by a broadcast is not overwritten on each
                // refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 from the service shows as "0:00".
                setElapsedText(position != -1 ? TimeFormatter.format(position) : "0:00");
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && currentTimeView != null) {
                    // Removing before posting keeps a single pending progress runnable however
                    // often this is called.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setElapsedText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    // Brings the service's playlist in line with a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the newly loaded playlist while keeping its place. When the service's
        // playlist neither matches the current one nor is the same playlist as the new one, it
        // returns and leaves the service alone; otherwise it finds the playing item in the new
        // list and copies the playback state across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example, a current item now at row 2 of the new
                    // list gives index 2, and a missing item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, in which case the new one is
            // installed without any index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Blinking the elapsed time marks paused playback; the BlinkTimer toggles visibility on each
     * tick.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also forces the time view visible, since a tick may have left it invisible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if onStop dropped it, then zeroes it and the elapsed time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the local one, a missing stored playlist triggers an expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service is idle or
                // was playing the old local playlist.
                boolean playingSongFolder = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded playlist always gets repeat OFF and the shuffle mode from preferences,
                // whatever it stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static field rather than the
                // broadcast intent.
                Playlist newPlaylist = Radio68926_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (playingSongFolder) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Playback paused on this playlist resumes the blinking time display after a
                    // reload.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored yet, so the playlist is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that no save is sent, since expandPlaylist
                // already asked the manager to save after expanding, and the refresh animation is
                // stopped even when no playlist came back.
                boolean playingSongFolder = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio68926_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingSongFolder) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws for a name it
                // does not define.
                String s = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        // Only an expansion failure needs UI work, stopping the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but drops every broadcast while the
     * service is bound to a different playlist or not bound at all.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold a PlaybackState name; a missing extra or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is about to start: fresh title, pause button shown, blinking stopped
                    // and progress zeroed.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    // The title is blanked unless it already reads no_track, so that message stays
                    // visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the elapsed time but blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the seek bar when it is known and always updates the elapsed time from the
            // SEEK_POSITION extra, which defaults to 0.
            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                setElapsedText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text shows no_track. A non-empty text is replaced by "" while
            // the service is stopped, unless the title already reads no_track.
            if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Of the remaining actions only ERROR changes the UI, showing the error message as the
            // title; TRACK_CHANGED reaches this receiver but changes nothing here.
            if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Gives the manager an empty playlist with this screen's path, modes and id, then asks it to
     * fill that playlist from the four resource arrays and save it to PLAYLIST_FILENAME. The
     * outcome comes back as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent manageIntent = new Intent("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio68926_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = PLAYLIST_DIR + "/" + PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // Set before startService so the manager finds the seed playlist when it handles EXPAND.
        Radio68926_PlaylistManager.setPlaylist(expander.build());

        manageIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68926_track_files);
        manageIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68926_track_titles);
        manageIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68926_track_descriptions);
        manageIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68926_track_types);
        manageIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        manageIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(manageIntent);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static field, then asks it to write
     * PLAYLIST_FILENAME; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent manageIntent = new Intent("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.action.SAVE", null,
                this, Radio68926_PlaylistManager.class);
        manageIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio68926_PlaylistManager.setPlaylist(playlist);
        startService(manageIntent);
    }

    /**
     * Checks mounted storage, the playlist, the row, live streams and, for ringtones, telephony,
     * showing a toast and stopping at the first failing check; otherwise it passes the item, the
     * playlist folder and the type to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no fixed file, so they cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio cannot take a ringtone, though notification
                    // and alarm sounds are still allowed.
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
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service holds the same
     * playlist; most UI updates hinge on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; otherwise a phone type of
     * PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Write-settings permission exists only from Android M, so older versions always report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null URL counts as not new, so it is never fetched; a URL equal to the last failing one is
     * skipped too.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives metadata for a file or remote track and opens the info dialog, taking the title and
     * description from the track and artist, album and year from the metadata, or empty strings
     * when metadata is null.
     */
    class TrackInfoMetadataCallback implements MetadataCallback {
        AudioItem track;

        TrackInfoMetadataCallback(final AudioItem track) {
            this.track = track;
        }

        @Override
        public void onMetadata(TrackMetadata metadata) {
            // Clearing the task first makes the loading dialog's cancel listener do nothing once
            // the result is in.
            trackInfoTask = null;
            pendingTrack = null;
            removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
            trackInfoTitle = track.title;
            trackInfoArtist = metadata != null ? metadata.artist : "";
            trackInfoAlbum = metadata != null ? metadata.album : "";
            trackInfoYear = metadata != null ? metadata.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = track.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG_ID);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Receives stream info for a live stream; success goes to showTrackInfo, failure records the
     * URL.
     */
    class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
        AudioItem track;

        TrackInfoLoadListener(final AudioItem track) {
            this.track = track;
        }

        @Override
        public void onLoaded(TrackMetadata2 trackInfo) {
            showTrackInfo(track, trackInfo);
        }

        @Override
        public void onError(String url, int code) {
            // Remembering the failing URL makes the next request for it skip the network and show
            // empty stream info.
            lastBadHtml = url;
        }
    }

    /**
     * Posted when an asset cannot be opened, so the dialog still shows the track's own title and
     * description.
     */
    class TrackInfoFallbackRunnable implements Runnable {
        AudioItem track;

        TrackInfoFallbackRunnable(final AudioItem track) {
            super();
            this.track = track;
        }

        @Override
        public void run() {
            showTrackInfo(track, null);
        }
    }

    /**
     * Posted when no track is pending, so the loading dialog opened for it is removed rather than
     * left spinning.
     */
    class NullItemRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Checks each playlist item's cache record against the files on storage and the service's
     * playback state, fixing stale flags and states, and redraws the list if anything changed. The
     * activity field must be set before execute, and the loop stops early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio68926 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] inParams) {
            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService currentService = activity.audioService;
            // Without a cache service there are no records to check, so the result stays false.
            if (list != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still allows checking whether cached files exist.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    // When the service plays another playlist, an empty item stands in for the
                    // current one so no row matches it.
                    boolean playingThis = list.isSamePlaylist(currentService.getPlaylist());
                    AudioItem currentSong = playingThis ? currentService.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String songFileName = track.uri;
                            boolean isCurrentSong = track.isSameAs(currentSong);
                            if (activity.audioCacheService.hasItem(songFileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(songFileName);
                                if (cacheItem.cached) {
                                    // Cached only counts when storage is readable and the cached
                                    // file named in the record exists.
                                    boolean isFileCached = storageReadable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!isFileCached) {
                                        // A record marked cached whose file is gone is unmarked.
                                        activity.audioCacheService.setItemCached(songFileName, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download not yet marked cached is marked when its
                                    // file exists, and is reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFileCached = storageReadable &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (isFileCached) {
                                            activity.audioCacheService.setItemCached(songFileName, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(songFileName, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are queued again only when downloads are allowed
                                // now and the track is a downloadable file rather than a live
                                // stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a row that is not the
                                    // service's current item is turned into STOPPED.
                                    if (!playingThis || !isCurrentSong) {
                                        activity.audioCacheService.setItemStatus(songFileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item of this playlist gets STREAMING or PLAYING while
                            // the service plays, or PAUSED while paused; other states of the
                            // service leave it as it is.
                            if (playingThis && isCurrentSong) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(songFileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(songFileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(songFileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the file checks run, since there is no playback state
                    // to compare.
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String songFileName = track.uri;
                            if (activity.audioCacheService.hasItem(songFileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(songFileName);
                                if (cacheItem.cached) {
                                    boolean isFileCached = storageReadable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!isFileCached) {
                                        activity.audioCacheService.setItemCached(songFileName, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFileCached = storageReadable &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (isFileCached) {
                                            activity.audioCacheService.setItemCached(songFileName, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(songFileName, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed because this raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a task that was not cancelled and that changed something.
         */
        @Override
        protected final void onPostExecute(Object inResult) {
            Boolean changed = (Boolean) inResult;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service position into the seek bar and time text and reposts itself every second
     * while the service plays. The seek bar and time view are each used only in its own branch; a
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        setElapsedText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Reposting on the time view, like updatePlaybackUi, lets onStop cancel
                        // the loop with removeCallbacks on that same view.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose reference yields the
            // AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.serviceRef.get());
            serviceBound = true;
            // Refreshes the controls first; they change only when the service plays this playlist.
            updatePlaybackUi();
            boolean isPlaying = (
                    audioService != null &&
                            isPlayingPlaylist());
            if (isPlaying) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean songIsLoaded = servicePlaylist != null &&
                        servicePlaylist.size() != 0;
                // An empty service gets this playlist. When it already holds the same playlist,
                // the activity adopts the service's instance so index and state are shared; a
                // different playlist is left alone.
                if (!songIsLoaded) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs here once, since playTrack needs the service; autoPlayTrack wins
                // over autoPlayPending, which plays row 0.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Negative positions are ignored before starting playback.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68926");
    }

    /**
     * Adds entries only for a valid row; each entry stores the row position as its item id, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_GROUP_ID_AUDIO_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE_MANAGEMENT, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackMenu stores the track position as the item id. The group id selects the
        // action, and -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem track;
        switch (item.getGroupId()) {
            // Stores the track and opens the loading dialog; onPrepareDialog then starts the load
            // that fills the info dialog.
            case CONTEXT_MENU_GROUP_ID_AUDIO_INFO: {
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(LOADING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            }
            // Write-settings permission is needed first; once granted, the storage permission step
            // follows and then the ringtone service.
            case CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(SET_AS_RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsThenSet(SET_AS_RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(SET_AS_NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsThenSet(SET_AS_NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(SET_AS_ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsThenSet(SET_AS_ALARM_PERMISSION_REQUEST, position);
                    }
                }
                return true;
            }
            // Shares the row's text as plain text; when the track gives no text, the app name is
            // shared inside listening_to.
            case CONTEXT_MENU_GROUP_ID_SHARE_MANAGEMENT: {
                if (shareEnabled) {
                    Intent intent = null;
                    AudioItem song = null;
                    if (playlist != null) {
                        song = playlist.getItem(position);
                        if (song != null) {
                            String text = buildNowPlayingText(song);
                            if (text.length() == 0) {
                                String appTitle = AppInfo.getAppName(this, appNameResId);
                                text = getString(R.string.listening_to, appTitle);
                            }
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
            }
            // Builds a PendingIntent that plays this row in AudioService and hands it to the cache
            // service, which is asked to download the track and start playback through that
            // intent.
            case CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, which would otherwise be reused for an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68926_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio68926_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The playlist load intent is attached so the service can reload this
                        // playlist by itself when the download later starts playback.
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pPlayerIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pPlayerIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Without a bound cache service the same request goes by intent to
                        // AudioCacheService, with AUTOPLAY true and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, pPlayerIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pPlayerIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68926");
                    }
                }
                return true;
            }
            // Queues a download without playback, directly when the cache service is bound or by
            // intent with AUTOPLAY false otherwise.
            case CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_DOWNLOAD: {
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_PLAY_ANY:
            case CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_PLAY_TRACK: {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68926");
                return true;
            }
            // Pauses only when the row is the current item of the playlist the service is playing.
            case CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_PAUSE_CURRENT: {
                if (audioService != null) {
                    boolean currentSong = playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position));
                    if (currentSong) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // Stops only when the row is the current item of the playlist the service is playing.
            case CONTEXT_MENU_GROUP_ID_AUDIO_MANAGEMENT_STOP_CURRENT: {
                if (audioService != null) {
                    boolean currentSong = playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position));
                    if (currentSong) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // Sets the saved progress of the row to 0; for the row now playing the player is
            // released first. The list is redrawn only when something was reset.
            case CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean currentSong = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (currentSong) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, directly when the cache service is bound or by DELETE
            // intent otherwise.
            case CONTEXT_MENU_GROUP_ID_AUDIO_CACHE_MANAGEMENT_DELETE: {
                if (playlist != null) {
                    AudioItem song = playlist.getItem(position);
                    if (song != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(song.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", song.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets the mode on the local and the service playlist, stores it as "PLAYLIST_MODE", which
     * getShuffleMode reads first, and shows the message when given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * after it.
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
     * A colour of -1 means take the primary colour of the toolbar theme; any other value is used
     * as is. The accent falls back to the text colour when the theme lookup returns 0.
     */
    private void applyThemeColors(int colorOverride) {
        if (colorOverride == -1) {
            int defaultResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (defaultResourceId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, defaultResourceId));
            }
        } else {
            textColor = colorOverride;
        }

        accentColor = textColor;

        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), textColor);
        }

        // Tints the play, pause and stop images and colours the title and elapsed time with the
        // text colour.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Plays the playlist's current row, or row 0 when there is no playlist.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68926");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Skips in the service while it plays this playlist; otherwise it only moves the
                // local current index and redraws the list.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored or derived mode, not
                // on the playlist's own field.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                    // when there is no playlist or no mode.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
            }
        }
    }

    /**
     * Shows pause and hides play only when playing is reported and the service is on this
     * playlist; every other case shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed time between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver is registered with this local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68926_activity_title);

        // The controls layout is inflated into the music_controls stub; a failed inflate hides the
        // stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep their own root id. The later lookup
            // of R.id.music_controls as a LinearLayout finds it only if radio_controls uses that
            // id on its root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = ((ImageButton)findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, which lets it skip re-measuring on adapter
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores the track info dialog state, the status text and the refresh and expandability
        // flags. A pending track counts as showing track info, so the dialog flow resumes after
        // recreation.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                wasShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            int extra = -1;
            // -1 means no auto-play row was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", extra);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Starts a load only when the manager is not loading already, so a rotation during a load
        // does not start a second one.
        if (!Radio68926_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68926_track_types,
                    R.array.Radio68926_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is shown or was being loaded, 0 is
                // passed as the maximum age instead.
                long maxAgeMillis = 86400000;   // 24 hours
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A playlist that needs no expanding is built straight from the resource arrays
                // and shown without the manager.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = PLAYLIST_DIR + "/" + PLAYLIST_ID;
                Playlist.PlaylistBuilder loaded = expander.fromResources(this,
                        R.array.Radio68926_track_files,
                        R.array.Radio68926_track_titles,
                        R.array.Radio68926_track_descriptions,
                        R.array.Radio68926_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already under way; the flags are computed only for a fresh start, since a
            // recreated activity restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68926_track_types,
                        R.array.Radio68926_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Spins the refresh action again when the running job is an expansion.
            if (Radio68926_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies theme colours before the toolbar swatch is known; onToolbarSwatchReady may apply
        // them again.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info load so its callback cannot open a dialog after the activity
        // is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar colour of -1 leaves the controls' background unchanged, but the text colour is
        // still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = ((LinearLayout)findViewById(R.id.music_controls));
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68926_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if permission was granted the pending request goes
        // on to the storage step, otherwise it is dropped.
        if (requestCode == CAN_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the ringtone service for the row saved in pendingTrackIndex when the first result
        // is a grant; an empty result array counts as refusal.
        switch (requestCode) {
            case SET_AS_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle choices leave handled false, so the superclass still sees those items; repeat
        // choices count as handled only when a playlist exists.
        switch (item.getItemId()) {

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Saves the list position before expanding, since the new playlist refreshes the view
            // and scrolls back to the saved row.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68926");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            // Uses the service's now playing text and, for remote items, the URI; without a
            // current track in the service it builds text from the playlist's current row; with no
            // text at all it shares the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            default: {
                break;
            }
        }
        // Unhandled items go to the superclass, whose answer is returned as it is.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            // Fills the info dialog from the trackInfo fields. Each of artist, album, year, stream
            // stats and description has a heading, a line and a text, all hidden when that field
            // is empty.
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView;

                    // Title
                    titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string rather than a blank
                        // line.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its new
                            // text; scrolling earlier would be clamped to the old content height.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }

            // Runs each time the loading dialog is shown, so every request starts a new load for
            // pendingTrack.
            case LOADING_TRACK_INFO_DIALOG_ID: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream URL that failed last time skips the network and goes straight
                        // to showTrackInfo with the shared empty stream info.
                        if (isNewBadHtml(track.uri)) {
                            this.pendingTrack = track;
                            StreamInfoTask loader = new StreamInfoTask(new TrackInfoLoadListener(track));
                            trackInfoTask = loader;
                            loader.execute(track.uri);
                        } else {
                            showTrackInfo(track, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        this.pendingTrack = track;
                        TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(track);
                        // Assets are opened by path inside the playlist folder: folder "music" and
                        // uri "a.mp3" give "music/a.mp3", and a null or empty folder leaves the
                        // uri alone.
                        if (track.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            trackInfoTask = task;
                            try {
                                String songFileName = track.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    songFileName = folder + "/" + songFileName;
                                }
                                task.execute(getAssets().openFd(songFileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(track));
                                }
                            }
                        } else {
                            // Other tracks have their metadata fetched from the URI by a
                            // RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // No pending track: the loading dialog is removed in a posted runnable and an
                    // error event is recorded.
                    if (handler != null) {
                        handler.post(new NullItemRunnable());
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both closing paths clear showingTrackInfo so a later save does not restore the
                // dialog.
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Radio68926.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio68926.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case LOADING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running load and removes the dialog, so the next
                        // request creates it afresh; once a result is in, trackInfoTask is null
                        // and this does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds share text wrapped in the listening_to string. Title "Song", author "A" and album "B"
     * give "Song (A, B)", and remote tracks also get their URI appended. Without a title the URI
     * is used; with neither the result is empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                boolean hasAuthor = track.artist != null && track.artist.length() > 0;
                boolean hasYear = track.year != null && track.year.length() > 0;
                boolean hasAlbumTitle = track.album != null && track.album.length() > 0;
                // With a year as well, title "Song", artist "A", year "Y" and album "B" give "Song
                // (A, Y, B)", and year "Y" alone gives "Song (Y)"; with none of the three the
                // title stands alone.
                if (hasAuthor || hasYear || hasAlbumTitle) {
                    String header = track.title;
                    String extra = " (";
                    if (hasAuthor) {
                        extra += track.artist;
                        if (hasYear) {
                            extra += ", " + track.year;
                        }
                        if (hasAlbumTitle) {
                            extra += ", " + track.album;
                        }
                    } else if (hasYear) {
                        extra += track.year;
                        if (hasAlbumTitle) {
                            extra += ", " + track.album;
                        }
                    } else if (hasAlbumTitle) {
                        extra += track.album;
                    }
                    extra += ")";
                    header += extra;
                    text = header;
                } else {
                    text = track.title;
                }
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                text = track.uri;
            }
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; otherwise it is removed from
        // the menu.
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

        // Keeps the refresh item only for expandable playlists and starts its animation now if one
        // was asked for before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh action view as a progress indicator, or records the request when the
     * menu is not built yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row and the playlist's state and index are stored whenever the activity
        // leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expanded playlist is expanded again and a saved one is reloaded if it is
        // older than 24 hours; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68926_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;   // 24 hours
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a non-configuration instance is being retained before the superclass
        // returns it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track and the last failing stream URL are saved so a recreated activity can
        // resume an interrupted info load.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The current scroll is read from the live dialog; otherwise the last known value stays in
        // trackInfoScrollY and is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a changed preference applies after the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; the START action with player type 3 is only the binding intent,
        // and onServiceConnected then syncs playlist and UI.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // Storing bindService's result means onStop unbinds only a connection that was
            // actually made.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop nulls it after
        // unregistering, so start and stop stay paired.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls immediately; it does nothing until the service is connected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio68926_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache check is cancelled because the cache service is about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when connected or when a bind is still pending, since a pending bind also has to
        // be released.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Dropped view references are looked up again on next use, and the progress loop is
        // stopped by removing its callbacks from the time view.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // stopRefreshAnimation() leaves no deferred start behind, because onStop also clears
        // startProgressWhenReady.
        stopRefreshAnimation();
        // onServiceConnected starts the blink again while paused.
        stopBlinking();
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) (binder.serviceRef.get());
            cacheServiceBound = true;
            // Selects "audio_cache.dat" as the current file and asks for "Radio68926_cache.dat" to
            // be loaded, then starts a CacheSyncTask bound to this activity.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68926_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio68926.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the loader reference; audioCacheService keeps its last
            // value.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls back to the saved
     * "listIndex", then plays a requested row once if the service is stopped, or paused on another
     * playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio68926);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Uses this activity's own preferences, where savePlaylistPosition stores "listIndex"; row
        // 0 is the default.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Playing needs both a playlist and a connected service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSongFolder = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service that is playing, or paused on this same playlist, is not interrupted
                // by auto-play.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSongFolder)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a row request or a pending auto-play nothing more happens.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingSongFolder = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSongFolder)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences shared by the shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored "PLAYLIST_MODE" wins, then the local playlist's mode, then the service's, then
     * SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row, using 0 when none is completely visible, plus the
     * playlist's playback state and current index, into this activity's preferences.
     */
    private void savePlaylistPosition() {

        if (layoutManager != null) {

            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Asks the manager to load PLAYLIST_FILENAME with the given maximum age in milliseconds; the
     * result comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent manageIntent = new Intent("com.mivorio.dev396765.app378077.Radio68926.PlaylistManager.action.LOAD", null,
                Radio68926.this, Radio68926_PlaylistManager.class);
        manageIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        manageIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(manageIntent);
    }

    /**
     * Fills the dialog fields for a stream and shows the info dialog through a posted runnable on
     * the handler, removing the loading dialog first; artist, album and year are always empty
     * here.
     */
    private void showTrackInfo(final AudioItem tk, final TrackMetadata2 info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
                    // The shared empty stream info is recognised by identity and shows only the
                    // track title, the same as a null result.
                    if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes below the track title after
                        // a blank line.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? tk.title + newLine + newLine +
                                info.getSongTitle() : tk.title;
                        // Online or offline status, then current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = tk.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = tk.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    // The analytics label depends on whether the URL differs from the last failing
                    // one.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(tk.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
}
