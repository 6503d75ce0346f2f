/*
 * Lists audio tracks and plays them through a bound AudioService, with a bound AudioCacheService
 * tracking downloads. onCreate builds the playlist from resource arrays or has
 * Radio68956_PlaylistManager load or expand it; the manager answers with local broadcasts that
 * replace the playlist field. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them. After connecting, the two playlists are reconciled, and
 * AudioServiceReceiver keeps title, time and buttons in step with playback only while the service
 * holds this screen's playlist. Track menu items carry the position as item id and the action as
 * group id.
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
 * Acts as click listener for the play, pause and stop buttons and other control views, and as the
 * adapter's row click and row menu callback. Row taps go to onTrackClick and long presses to
 * onCreateTrackMenu, whose items come back through onContextItemSelected.
 */
public class Radio68956 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * One checker shared by every instance of this screen, used only by isParentReachable with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by track info dialog 2. setTrackInfo or the
     * metadata callback fills them, onPrepareDialog reads them, and onSaveInstanceState and
     * onCreate carry them across recreation. An empty or null field hides that section of the
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so after recreation onCreate sees a load in progress and asks for a
     * fresh playlist (max age 0). Every finish or cancel path sets it back to null.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task: a StreamInfoTask, MetadataLoadTask or RemoteInfoTask, all assigned
     * here, so they share this type. Cancelling dialog 3 or destroying the activity calls
     * cancel(true) on it.
     */
    TrackInfoTask2 trackInfoLoader;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string, so that a stopped player can blank
     * the title without blanking the placeholder.
     */
    private String statusText;
    /**
     * Url of the last stream whose info fetch failed with an HTTP or bad-HTML error.
     * isNewTrackInfoHtml skips fetching that url again and shows empty info. volatile makes a
     * write from the listener visible to any thread that reads it later.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable says the list comes from the playlist manager instead of straight from
     * resources, and it gates saving in onStop and reloading in onRestart. playFirstOnConnect asks
     * for track 0 to start once a service and playlist are present; it is set false in onCreate
     * and cleared after use.
     */
    private boolean playlistExpandable, playFirstOnConnect, configRetained;
    int appNameResId = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshNeeded keeps the refresh item in the options menu. progressPending records that
     * stopRefreshAnimation ran before the menu existed, so onCreateOptionsMenu repeats it once
     * refreshItem is found.
     */
    private boolean progressPending, refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask cacheTask;
    /**
     * bindRequested is set before bindService returns and serviceBound only in the callback;
     * together they stop onStart or playAudioService from binding twice and let onStop unbind a
     * binding that hasn't connected yet. cacheBound is likewise set as soon as the bind is
     * requested.
     */
    private boolean serviceBound = false, bindRequested = false, cacheBound;
    private SeekBar seekBar;
    private TextView timeCurrentView, titleView;
    private ImageButton playButton, pauseButton, stopButton;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioStateReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created with the activity, so it posts to the thread that built the activity. The info
     * dialog code uses it to defer dismissing dialog 3 and showing dialog 2.
     */
    private final Handler handler = new Handler();
    /**
     * Request code and track index held while the write-settings and storage permission steps run,
     * so the chosen track survives the trip to another screen. -1 in either means no request is
     * pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Codes 1 to 3 serve both as permission request codes and as keys that pick the
     * RingtoneManager sound type. 50 marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIF = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One Toast, made on first use and reused by showToast, so a new shuffle or repeat message
     * replaces the one on screen rather than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours, replaced in onCreate by applyToolbarColor(-1) and again whenever
     * onToolbarSwatchReady runs.
     */
    private int toolbarSwatch, textColor = 0xdfffffff, tintColor = 0xdfffffff;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used at
     * most once: onServiceConnected or refreshList plays it and sets it back to -1, whichever
     * finds both the service and the playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases "Radio" and appends "_event", which always gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns the string array resource R.array.activity_000_classes for the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binding to AudioService connects here. The service object is taken from the binder, the
     * player UI is refreshed, the paused blink is restored, and the two playlists are reconciled
     * before any pending autoplay runs.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException. The
            // object it yields is checked for null below before most uses.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // onStop stops the blink timer, so a service that was already paused on this playlist
            // when the screen came back needs the blink started again here.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Reconciles the lists. A service with no playlist or an empty one is given this one
            // without autoplay. A service holding the same playlist keeps its own instance, which
            // this screen and the adapter adopt so current index and state match. A service
            // holding another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on this screen and the service share one Playlist object, so index
                    // changes made by either side are seen by the other.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launching intent takes priority over
                // playFirstOnConnect. Both are cleared so a reconnect after onStart doesn't start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService connects here. The cache files are set and loaded, then a new
     * CacheSyncTask checks the cache state of every playlist item. This happens on every
     * connection, so each onStart rechecks the cache.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio68956_cache.dat");
            // The task gets a reference to this activity before execute, since doInBackground
            // reads its fields. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio68956.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Toggles the elapsed-time view to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time from the service's position. A position of -1
     * shows "0:00". While the service plays, the runnable reposts itself every 1000 ms on
     * whichever view exists, so the chain stops by itself once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                String displayTime;
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        displayTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        displayTime = "0:00";
                    }
                    setCurrentTime(displayTime);
                    // Reposting only while playing ends the chain after pause or stop.
                    // updatePlayerUi and the Playing broadcast start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        displayTime = TimeFormatter.format(position);
                    } else {
                        displayTime = "0:00";
                    }
                    setCurrentTime(displayTime);
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Turns playback broadcasts from the service into UI changes. Registered on the
     * LocalBroadcastManager in onStart and removed in onStop, so it only runs while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title;
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback of another list never changes this screen's controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that isn't a constant
                // and NullPointerException for a missing extra, so the STATE extra must hold an
                // exact PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                // Stopped resets the seek bar and time, shows the play button and stops the blink.
                // It forces the time view visible so the blink can't leave it hidden. The seek bar
                // is looked up again because onStop sets the field to null.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseVisibility(false);
                    if (blinkTimer != null) {
                        if (timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The title is cleared only when it shows real text, so the no_track
                    // placeholder stays after a stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the service's now-playing text at once and switches to the pause
                // button before any audio plays, resetting time and progress to zero.
                case Preparing:
                    if (audioService != null) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseVisibility(true);
                    if (blinkTimer != null) {
                        if (timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Playing refreshes title and time through updatePlayerUi, which also starts the
                // progress chain, and ends any blink from a previous pause.
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseVisibility(true);
                    if (blinkTimer != null) {
                        if (timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Paused shows the play button and starts blinking the elapsed time; the next
                // Playing, Preparing or Stopped state stops it.
                case Paused:
                    updatePlayPauseVisibility(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so each row can show the state of its
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position comes in the SEEK_POSITION extra, with 0 when it is missing,
                // and is formatted with TimeFormatter like the regular progress updates.
                if (seekBar != null) {
                    final int seekTo = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                } else {
                    final int seekTo = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekTo));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. While the service is stopped
                // and the title shows real text, new text blanks the title instead. For example,
                // stopped with statusText "Song" and incoming "Song" gives "".
                title = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title; nothing else changes.
                final String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED adopt the manager's
     * current playlist, NOT_LOADED starts an expand, and ERROR with ERROR_EXPANDING collapses the
     * refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is worked out before playlist is replaced below, so it compares the
                // service's list with the list this screen showed before the load. It is true when
                // the service holds no list at all, or holds that same list.
                final boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every playlist adopted here gets repeat mode OFF and the shuffle mode from
                // getShuffleMode, whatever modes it carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist comes from the manager's static holder, not from the broadcast
                // intent, so a null there leaves the current list untouched.
                Playlist loaded = Radio68956_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onPlaylistChanged(playlist);
                    refreshList();
                    // LOADED saves the list again through the manager. EXPANDED doesn't, since
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable file falls back to building the list through an
                // expand.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED: it runs before playlist is replaced, so it compares
                // the service's list with the list shown before the expand.
                final boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio68956_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onPlaylistChanged(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager had no playlist, so the refresh item always collapses
                // once an expand finishes.
                startRefreshAnimation();
            } else if ("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws for a STATUS extra that isn't a PlaylistStatus name. Save and
                    // load errors are ignored and only an expand error collapses the refresh item.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        startRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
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
     * Called on return from the system write-settings screen. If writing is now allowed and a
     * track is pending, the storage permission step runs for it. Otherwise the pending request is
     * dropped. Every result still goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no separate write-settings permission, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it is passed.
     * The cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of setting a ringtone, notification or alarm sound: stores the request, then asks
     * the user to allow writing system settings. A positive answer opens the system screen for
     * this package, and onActivityResult continues with code 50.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                // default falls through into the negative case, so any button other than OK drops
                // the pending request.
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                    Radio68956.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step: the sound is only set once external storage can be written. Without the
     * permission, the request goes to the system, with an explanation dialog first when the
     * platform advises one, and onRequestPermissionsResult finishes it. With the permission, the
     * sound is set at once and the pending request cleared.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code comes from pendingRequestCode, which was set from
                            // this method's argument just above, so the result arrives as 1, 2 or
                            // 3.
                            ActivityCompat.requestPermissions(Radio68956.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types.
            // Any other code sets nothing but still clears the pending request.
            switch (requestCode) {
            case REQUEST_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIF:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks each condition in order and shows one toast for the first that fails: mounted
     * external storage, a playlist, a valid track index, a track that isn't a live stream, and
     * telephony when the type is ringtone. Only then does SetRingtoneService get the item, the
     * playlist folder and the sound type.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem == null) {
                    Toast.makeText(Radio68956.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio68956.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio68956.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio68956.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(Radio68956.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio68956.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the user-facing name for a RingtoneManager type. Only the three constants are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop need a connected service and do nothing
     * without one. Previous and next fall back to moving the selection locally when the service
     * isn't playing this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            // Play hands this playlist to the service every time, then asks it to play the
            // playlist's current index, or 0 without a playlist, and records an analytics event.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int selected = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", selected);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68956");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service plays this list it moves the track itself. Otherwise only the
                // playlist's selection moves and the rows are redrawn; nothing starts playing.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                break;

            case R.id.next:
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                break;

            // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode updates both playlists,
            // stores the choice and shows the matching toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // A missing playlist or a null repeat mode counts as OFF. Each press then steps
                // OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode source = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (source) {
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
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs the action chosen from a track menu. The item id is the track position and the group id
     * the action: 6 shows info, 1 to 4 come from onCreateTrackMenu, and 11 to 19 go through the
     * nested switch. An id of -1 goes to super unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            // Group 6 skips the action switch and goes to the info branch below. A group whose
            // feature flag is off breaks out and still returns true, so the item is consumed
            // without any action.
            if (groupId != 6) {
                switch (groupId) {
                // Setting a sound needs write-settings access first and the storage permission
                // second. When settings can already be written, the chain starts at the storage
                // step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_RINGTONE, id);
                        } else {
                            requestSettingsPermission(REQUEST_RINGTONE, id);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_NOTIF, id);
                        } else {
                            requestSettingsPermission(REQUEST_NOTIF, id);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_ALARM, id);
                        } else {
                            requestSettingsPermission(REQUEST_ALARM, id);
                        }
                        return true;
                    }
                    break;

                // Shares a text built by formatNowPlaying for the chosen track. When that text is
                // empty, a "listening to" line with the app name is used. A missing item or
                // playlist only shows a toast.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String msg = formatNowPlaying(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Radio68956.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                                Toast.makeText(Radio68956.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        return true;
                    }
                    break;
                default:
                    switch (groupId) {
                    // Group 12 queues a download of a downloadable track that isn't a live stream.
                    // It uses the bound cache service, or starts AudioCacheService with a DOWNLOAD
                    // intent and AUTOPLAY false when the service isn't bound yet.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;

                    // Group 18 resets the stored progress of a track to 0. If the track is the
                    // service's current one, the player is first released with autoplay off.
                    // Without a cache service, only the current track case does anything.
                    case 18:
                        if (audioService != null && playlist != null) {
                            // A track counts as current only when the service holds this same
                            // playlist and the position is the playlist's current index.
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            boolean handled = false;
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.releasePlayer();
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                                handled = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
    
                    // Group 16 pauses, but only when the chosen row is the track the service is
                    // on. For any other row the item is consumed without effect.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                return true;
                            }
                        }
                        return true;
                    // Group 17 stops under the same rule: only when the chosen row is the
                    // service's current track.
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                return true;
                            }
                        }
                        return true;

                    // Group 11 downloads a track and then plays it. It builds a PLAY intent for
                    // the service with track index, playlist id, manager prefix and title, and
                    // wraps it in a PendingIntent the cache service fires once the download ends.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // from being matched with an earlier one, which would otherwise be
                                // reused with its old extras.
                                final int componentId = IdGenerator.next();
                                final Playlist localPlaylist = playlist;
                                final String title = audioItem.title;
    
                                Intent autoPlayIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", id);
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                if (localPlaylist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", localPlaylist.id);
                                }
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68956_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                                }
                                // A PendingIntent that reloads the saved playlist JSON travels
                                // inside the PLAY intent, so the service can load the list by
                                // itself when the download finishes.
                                Intent loadIntent = Radio68956_PlaylistManager.createLoadIntent(this, "Radio68956_playlist.json");
                                autoPlayIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, componentId, autoPlayIntent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // break, rather than return, lets the download-and-play path reach
                                // the analytics event after the switch.
                                break;
                            }
                        }
                        return true;
                    // Group 13 cancels a download, but only through a bound cache service; unlike
                    // download and delete there is no intent fallback.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;

                    // Groups 14 and 15 both play the chosen track and then fall to the analytics
                    // event below.
                    case 14:
                    case 15:
                        playTrack(id);
                        break;

                    // Group 19 deletes the cached file of a track through the bound cache service,
                    // or starts AudioCacheService with a DELETE intent when it isn't bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCached(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;

                    // Groups not listed here go to the base class, so the result depends on super.
                    default:
                        return super.onContextItemSelected(item);
                    }
                    // Reached only by groups 11, 14 and 15, which break instead of returning.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68956");
                    return true;
                }
            } else if (playlist != null) {
                // Group 6 stores the item and shows progress dialog 3. The actual fetch starts in
                // onPrepareDialog, which reads trackInfoItem.
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, sets up the list, restores saved state and reads the autoplay extra.
     * It then builds the playlist right away or leaves it to the manager. Services are not bound
     * here but in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68956_activity_title);
        // The controls come from R.layout.radio_controls through the stub. If inflation yields no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep the id set in its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when the field is still null, and they register this activity
        // as their click listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means no app name id has been set yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores the info dialog fields and state flags under the same keys onSaveInstanceState
        // writes. A restored statusText is shown in the title at once.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. The value is used once, after both the service and
            // the playlist exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // If the manager is already loading, no second load starts; the broadcast of the running
        // load will fill the list. On a fresh start, refresh availability still comes from the
        // resources, and a running expand expands the refresh item.
        if (Radio68956_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68956_track_types, R.array.Radio68956_track_files);
            }
            if (Radio68956_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68956_track_types, R.array.Radio68956_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 0 when the info dialog was showing or loading, forcing a fresh list.
                // Otherwise it is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxAge = (showingTrackInfo || restoringTrackInfo ? 0 : 86400000);
                loadPlaylist(maxAge);
            } else {
                // A list that can't be expanded is built right away from the four resource arrays,
                // with repeat OFF, the current shuffle mode and the class name as id, then handed
                // to the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68956/radio_playlist_378077_396765_68956";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68956_track_files,
                        R.array.Radio68956_track_titles, R.array.Radio68956_track_descriptions, R.array.Radio68956_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
        // The display rotation at creation is recorded; the shown code doesn't read it again.
        WindowManager wm = (WindowManager) Radio68956.this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colour from the toolbar theme, since no palette
        // colour exists yet.
        applyToolbarColor(-1);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one, the playlist's or the service's mode is used,
     * and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name must be a ShuffleMode constant, or valueOf throws.
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
     * Writes the mode into this screen's playlist and the service's playlist, which can be two
     * objects. The choice is saved under PLAYLIST_MODE with a synchronous commit. Options menu
     * calls pass null text and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Storing the mode makes getShuffleMode return it from now on, ahead of any playlist's own
        // mode.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shuffle and repeat choices live in this named preferences file, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode on the service, then on this screen's playlist, then saves it under
     * REPEAT_MODE, and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        final Playlist local = playlist;
        if (local != null) {
            local.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Null or empty text shows nothing. Because one Toast is reused, setText replaces a message
     * that is still on screen.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                final int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Base class hook that sets R.layout.audio_main as the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info loads. Dialog 2 shows
     * the info itself. Both are created once; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
        case 3:
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the running loader and removes the dialog, so the next
                    // request creates and prepares it afresh. With no loader, cancel only closes
                    // the dialog.
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;

        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its text
        // views and scroll position. Both OK and cancel mark the info as no longer showing.
        case 2:
            android.support.v7.app.AlertDialog.Builder builder;
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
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
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the toolbar as an action, or removed when disabled. The refresh item is
     * kept only when refreshNeeded; if stopRefreshAnimation ran earlier without a menu, it is
     * repeated now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            if (progressPending) {
                stopRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload receives the inflater and the flag true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Delegates to the shared checker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Loads the banner again into contentAdLayout, as onCreate did, when the base class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Cancels any info load and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Cases that set handled return true at once; all others go to super. The shuffle items set
     * handled false, so super also sees them after the mode is changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Builds the share text. Preferred is the service's now-playing text plus the uri of a
        // remote item; otherwise the playlist's current item through formatNowPlaying; otherwise a
        // "listening to" line with the app name. For example, now-playing "Song" and remote uri
        // "u" give the listening_to text for "Song", then " u".
        case R.id.share:
            {
                String msg = "";
                // The no_track placeholder isn't shared as a title; only the uri part is used
                // then.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the playlist has a current index
                    // other than -1.
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = formatNowPlaying(audioItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        // Refresh saves the scroll position, starts an expand of the playlist and records two
        // analytics events, one labelled with this screen and one without a label.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio68956");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
            }
            break;

        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
            }
            break;

        // Repeat items act only with a playlist; without one they go to super.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state on every pause, so refreshList can scroll back to
     * it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Dialog 2 gets its text each time it is shown; dialog 3 starts the info fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream, description) has a heading, a rule and a text
        // view. All three show when the field has text and all three hide when it is null or
        // empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    String str = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    titleText.setText(str);
                }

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
                        // The scroll is posted so it runs after the new text is laid out.
                        // Scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == 3) {
            // The item is copied to a final local because the callbacks below use it after
            // trackInfoItem has been cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    // Live streams fetch stream info from their uri unless that exact uri failed
                    // last time; then empty info is shown at once.
                    if (isNewTrackInfoHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.LoadListener streamInfoListener = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only HTTP and bad-HTML failures mark the url. Other error codes
                                // leave it eligible for another fetch.
                                if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // getEmptyStreamInfo returns the object that setTrackInfo tests for by
                        // identity, which leaves only title and description.
                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    }
                } else {
                    // Non-live tracks read tag metadata. The callback dismisses the progress
                    // dialog, copies title and description from the item and artist, album and
                    // year from the metadata, and opens dialog 2.
                    trackInfoItem = item;
                    MetadataCallback metadataListener = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            // Null metadata gives empty strings, so those sections are hidden
                            // instead of showing "null".
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    // Bundled assets are opened as a file descriptor from the app's assets; any
                    // other uri is read by RemoteInfoTask.
                    if (item.isAsset()) {
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataListener);
                        trackInfoLoader = metadataLoadTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when it isn't empty. For example,
                            // folder "a" and uri "b.mp3" give "a/b.mp3", and an empty folder gives
                            // "b.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            metadataLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On a failed open the load state is cleared and the dialog removed
                            // through the handler, so the removal runs after onPrepareDialog
                            // returns.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
                        trackInfoLoader = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A null item can't be looked up, so the progress dialog is removed through the
                // handler and the failure is recorded as an analytics event.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Clears the load state at once, then posts to the handler's thread the switch from dialog 3
     * to a filled dialog 2. The analytics label records whether the uri is still outside
     * lastBadHtml.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Real stream info adds its song title below the
     * item title and builds the status, listener, peak, maximum and bitrate lines. The shared
     * empty object, or null, leaves only the item title. Artist, album and year are always
     * emptied.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
            String newline = System.getProperty("line.separator");
            // The song title sits under the item title after a blank line, since two line
            // separators are inserted. For example, "Radio" and "Tune" give "Radio", an empty
            // line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // A status of 0 gives the offline text and any other value the online text. Each count
            // is formatted into its own string resource, one per line.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null url or for the last url that failed, so such streams are never fetched
     * again until another url fails.
     */
    private boolean isNewTrackInfoHtml(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the sound for the stored track. A denial, or an empty result array from an
     * interrupted request, does nothing. Codes other than 1 to 3 go to super, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_NOTIF:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for manager-built lists: an EXPANDED status expands again and a SAVED one loads the
     * saved file if it is under one day old. Any other status reloads nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68956_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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

    /**
     * Marks that an instance is kept across a configuration change; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog scroll position is read from the view
     * only while the dialog is showing; otherwise the last stored value isn't written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds both services and registers the three receivers on
     * the LocalBroadcastManager, so only broadcasts sent inside this app arrive. The null checks
     * keep each receiver registered once until onStop clears it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        // Binding goes through a START intent carrying player type 3; BIND_AUTO_CREATE creates the
        // service if it isn't running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set before the bind completes, so onStop unbinds even when
        // onServiceConnected never ran.
        if (!cacheBound) {
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcast.registerReceiver(audioStateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves a manager-built list only while the manager isn't saving or expanding it. Then it
     * cancels the cache sync, unbinds both services and unregisters all receivers, each guarded by
     * its flag so a second stop does nothing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio68956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioStateReceiver != null) {
            localBroadcast.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Clearing these forces the next title or seek update to look the views up again, and
        // makes updatePlayerUi set the title.
        titleView = null;
        seekBar = null;

        // Collapses the refresh item, so a restarted screen doesn't keep an expanded action view.
        startRefreshAnimation();
    }

    /**
     * Syncs the controls with the service, but only while it holds this screen's playlist. The
     * title is filled only when titleView hasn't been found yet, and the time shows the position
     * or "0:00" when it is -1 or there is no track.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                final int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // progressUpdater reschedules itself every 1000 ms while the service plays and
                // stops on its own once it doesn't. A chain already posted is removed first.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseVisibility(isPlaying);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist with this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the time view up on first use, so calls made before the controls exist are ignored.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Pause shows only when playback runs on this screen's playlist; otherwise play shows. Exactly
     * one of the two is visible.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An id other than -1 is used as the background colour of the music_controls layout. The theme
     * colour then tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int id, int themeColor) {
        if (id != -1) {
            toolbarSwatch = id;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(themeColor);
    }

    /**
     * A theme colour of -1 means use the toolbar theme's primary colour; if the theme attribute
     * isn't found, textColor keeps its old value. The play, pause and stop icons and both text
     * views are tinted with textColor.
     */
    private void applyToolbarColor(int themeColor) {
        if (themeColor == -1) {
            int themeAttrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttrResId != 0) {
                int tintResId = ThemeUtils.getThemeStyle(this, themeAttrResId);
                themeColor = ThemeUtils.getPrimaryColor(tintResId);
                textColor = themeColor;
            }
        } else {
            textColor = themeColor;
        }
        // tintColor starts as the text colour and is replaced by the theme's accent colour when
        // the theme attribute is found.
        tintColor = textColor;
        int themeAttrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttrResId != 0) {
            int tintResId = ThemeUtils.getThemeStyle(this, themeAttrResId);
            tintColor = ThemeUtils.getAccentColor(tintResId, textColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other tap plays that
     * row and records an analytics event.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68956");
    }

    /**
     * The playlist's index changes first, even if the adapter has no item at that position and
     * nothing is played.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (audioItem == null) {
            return;
        }
        playAudioService(position);
    }

    /**
     * Gives the playlist to the service with autoplay off and sends a play intent for the
     * position. If not yet bound, it binds with the same intent so onServiceConnected refreshes
     * the UI; otherwise updatePlayerUi runs now. titleView is cleared so that refresh sets the new
     * title.
     */
    private void playAudioService(int position) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Adds the menu items for a track row. The item id is always the position and the group picks
     * the action, as decoded in onContextItemSelected. An invalid position adds nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info item is added only when the track exists; the header falls back to a
                // generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs telephony, matching the check in startSetRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Without a TelephonyManager the device counts as having telephony. It counts as lacking it
     * only when the phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds "title (artist, album, year) url", skipping empty parts and leaving out the brackets
     * when all three are empty. For example, title "Song", artist "Band", year "1999" and url "u"
     * give "Song (Band, 1999) u". With no title, only the url is used. A non-empty result is passed
     * through listening_to; an empty one is returned as it is.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                {
                    boolean hasArtist = (artist != null && artist.length() > 0);
                    boolean hasAlbum = (album != null && album.length() > 0);
                    boolean hasYear = (year != null && year.length() > 0);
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
                        } else if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                        title += ")";
                    }
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
            msg = title;
        }
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    // Hands the new playlist to the audio service, keeping the current track selected.
    private void onPlaylistChanged(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new list. When the service has no
        // playlist, the new one is handed over without carrying an index.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Carries the index over only when the service's list doesn't match the playlist
                // field but isSamePlaylist with the new one. A service list of some other playlist
                // makes the method return without handing anything over.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the item the
                    // service is on. Otherwise the item is found in the new list, first as an item
                    // and then by uri. For example, index 2 holding Y while the service plays X,
                    // and X at new position 5, gives 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state so its rows show the right state
                // at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file at the service's cached
     * path for it.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Asks the manager service to load the playlist JSON if it is no older than the given age. The
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.action.LOAD", null, this, Radio68956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68956_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the list to save goes to the manager through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.action.SAVE", null, this, Radio68956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68956_playlist.json");
        Radio68956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts a freshly built list into the manager's holder (same path, id and modes as onCreate, no
     * resource tracks) and passes the four resource array ids. The manager expands and then saves,
     * and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68956_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68956/radio_playlist_378077_396765_68956";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68956_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68956_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68956_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68956_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68956_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68956_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Expands the refresh item while the expand runs, or marks it for later when the menu
        // doesn't exist yet; startRefreshAnimation undoes it when the result arrives.
        stopRefreshAnimation();
    }

    /**
     * With a refresh item, its action view expands and progressPending is false. Without one,
     * progressPending is set true so onCreateOptionsMenu expands it later.
     */
    private void stopRefreshAnimation() {
        boolean started = false;
        if (refreshItem != null) {
            started = true;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressPending = !started;
    }

    /**
     * Collapses the refresh item's action view if present and drops any deferred expand.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist. It then scrolls to the
     * saved list position and plays the pending autoplay track, or track 0 when playFirstOnConnect
     * is set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68956));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by savePlaybackState in the same per-activity preferences; 0 is
        // used when nothing is stored.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay starts only when the service is stopped, or paused on a different list, so a
        // paused track of this list isn't restarted. The requested track is consumed even when it
        // isn't played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the method ends here with no state to clear.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Stores the first fully visible row, with 0 when none is, plus the playlist's playback state
     * and current index, in the per-activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute. All reads below go through it, so it must be
         * set before the task runs.
         */
        Radio68956 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // The playlist and service are read once at the start, so the loop works on these
            // references even if the fields change later.
            final Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean dirty = false;
            if (playlist != null && activity.cacheService != null) {
                final String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as readable, since only the presence of cached
                // files is checked.
                final boolean readable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another list, an empty item is used for comparison,
                    // so no row matches the service's current track.
                    AudioItem servicePlaylistItem = (samePlaylist
                            ? currentService.getCurrentItem() : AudioItem.empty());
                    final int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            boolean itemMatch = audioItem.isSameAs(servicePlaylistItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only while storage is readable and
                                    // the file exists at the cached path. Otherwise it is cleared.
                                    if (!(readable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (readable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Items left QUEUED are queued again when downloads are allowed,
                                // but only if they are downloadable and not live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on any track other than the
                                    // service's current one in this list is stale and becomes
                                    // STOPPED.
                                    if (!samePlaylist || !itemMatch) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track gets a state from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves the state as is.
                            if (samePlaylist && itemMatch) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (currentService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the cached flags are checked; download
                    // queues and play states are left as they are.
                    final int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(readable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (readable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any item's cache state was changed, telling onPostExecute to redraw the
            // rows.
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task wasn't cancelled and at least one state changed.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
