/*
 * Shows a radio playlist in a list and drives playback through a bound audio service, with a bound
 * cache service tracking downloaded files. onCreate either builds the playlist from resource
 * arrays or, when the playlist is expandable, asks the playlist manager service to load it. The
 * manager's results arrive as local broadcasts that replace the playlist field, refresh the list
 * and hand the playlist to the audio service. onStart binds both services and registers three
 * receivers, and onStop saves, cancels, unbinds and unregisters, so the two must stay paired.
 * Player broadcasts drive the title, time text, blinking and play/pause buttons, and context menu
 * groups set sounds, share, download or show a track info dialog.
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

public class Radio68984 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Request codes for the storage permission, one per sound type. setSoundWithPermission and
     * onRequestPermissionsResult switch on them to pick the RingtoneManager type, and they equal
     * the context menu group ids 1, 2 and 3 used for the same sounds.
     */
    private static final int REQUEST_AUDIO_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_AUDIO_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_AUDIO_PERMISSIONS_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending sound
     * assignment only when this code comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: DIALOG_TRACKINFO shows the gathered fields, and
     * DIALOG_TRACKINFO_PENDING shows a spinner while onPrepareDialog starts the metadata fetch.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_TRACKINFO_PENDING = 3;

    private static boolean showAnalytics = true;
    /**
     * One static checker shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate and used by onStart and onStop to register and remove the receivers, so
     * it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created anew on each cache service connection, and cancelled and cleared in onStop so it
     * does not outlive the binding.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means the app name resource id has not been read yet; onCreate fetches it only then.
     */
    int appNameResId = -1;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACKINFO; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It survives recreation through the saved state,
     * is reset to 0 whenever new info is fetched, and is applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the sections of the info dialog. They are filled by fillTrackInfo
     * or by the metadata callback and saved in the instance state, so the dialog can be rebuilt
     * after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved under "GettingTrackInfo", and a non-null value
     * after a restore makes onCreate treat the track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * The fetch running for pendingItem. onDestroy and the spinner's cancel listener cancel it,
     * and the callbacks clear it when they finish.
     */
    TrackInfoTask2 pendingTask;
    /**
     * Url of the last stream whose info fetch reported an error; isNewBadHtml compares against it
     * so that stream is not fetched again. It is volatile, so a write made on any thread is
     * visible to the others.
     */
    volatile String lastBadHtml;

    private int toolbarColor;

    /**
     * True when the resource arrays describe a playlist the manager has to expand. It decides how
     * onCreate loads the list, whether onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as the service connects or the list refreshes;
     * onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is kept only while refreshPending is set, and updateRefreshItem
     * expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Progress was asked for before the refresh item existed; onCreateOptionsMenu starts it once
     * the item is there. It is saved in the instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set while an expandable playlist is
     * loading or expanding.
     */
    private boolean refreshPending;
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It may be replaced by the service's own instance of the same
     * playlist, or by the one the manager delivers.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheLoadTask;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    /**
     * Set from the binder when the player connects, and null before that and after onDestroy;
     * nearly every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Takes the result of bindService in onStart, is set again on connection, and is cleared by
     * unbinding or by a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The pending pair records a sound assignment waiting for a permission; -1 in either field
     * means none. Both are set before asking and put back to -1 after success, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which puts new text into it and shows it again.
     */
    private Toast toast = null;

    /**
     * Colour of the control icons and texts, white with alpha 0xDF until applyToolbarColors
     * replaces it.
     */
    private int textColor = 0xDFFFFFFF;

    private int secondaryTextColor = 0xDFFFFFFF;

    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still waiting for its connection is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Each flag gates both its context menu entry in onCreateTrackMenu and the matching handler in
     * onContextItemSelected; all three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Gates the per-track share entry, group 4.
     */
    private boolean shareAllowed = true;

    /**
     * Chooses between pinning the share item in the toolbar and removing it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the blink tick applies next; it is flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the thread that constructs the activity, so runnables posted here run on the
     * main thread, where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
     * once, by the player connection or by refreshList, and then set back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection this callback takes the service, refreshes the controls and reconciles
     * playlists: it adopts the service's instance when it is the same playlist, or hands over ours
     * when the service has none. It then plays the launch track or, if requested, the first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service whose get() may yield null, which is
            // why audioService is checked before use below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            showsTimeDisplay();
            updateNowPlayingUi();
            // A service paused on this playlist should show its time steadily, so the blinking
            // that other paths start is stopped here.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces ours, so the
                // list shows the service's current index and states. A different non-empty
                // playlist is left untouched in the service.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    // Reuse the service's playlist so that its position is kept
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        // 3 is the player type this screen always gives the service, the same
                        // value sent as the PLAYER_TYPE extra in onStart and playTrack's bind.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoplayEnabled());
                        isAutoplayEnabled();
                        // The adapter is created by refreshList and can still be missing here,
                        // which is why it is checked for null.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so ours becomes its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoplayEnabled());
                }
                isAutoplayEnabled();

                // A launch track takes precedence over pendingAutoPlay. Both are consumed here so
                // refreshList will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is stored before the sync task starts, because the task reads
            // cacheService through its activity field.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio68984_cache.dat");
            isAutoplayEnabled();
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's playlist, services and file check directly, so the
            // activity must be assigned before execute.
            cacheSyncTask.activity = Radio68984.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheBound is cleared so the next onStart binds the cache service again.
            cacheBound = false;
            cacheLoadTask = null;
            isAutoplayEnabled();
        }
    };

    // Makes the current time text blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the stored visibility and then flips it, so the time text alternates
        // between shown and hidden on successive ticks at BlinkTimer's interval.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it in the seek bar and time text, then reposts itself a
     * second later for as long as the service is playing. The chain therefore ends by itself on
     * pause or stop, and updateNowPlayingUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then falls back
                    // to 0:00.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(formatTime(i));
                    }
                    else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    // Reposting only while playing is what stops the one-second chain once
                    // playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio68984.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted on
                // the time view instead.
                showsTimeDisplay();
                int i = audioService.getPosition();
                if (i != -1) {
                    setTimeText(formatTime(i));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio68984.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fixed switches for this screen, each returning a constant: no seek bar, a time display,
     * now-playing text and no autoplay.
     */
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isAutoplayEnabled() {
        return false;
    }

    /**
     * Every playlist this screen builds or adopts starts with repeat OFF from here; the
     * REPEAT_MODE preference written by setRepeatMode is not read back.
     */
    private static Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Formats a service position through TimeFormatter; -1 positions are handled by the callers,
     * which show 0:00 instead.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk. It is called from the background sync task.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Needs both the blinker and the time view. The text is made visible first so each blinking
     * run starts in the shown phase.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the time text visible whatever phase the blink was in, so a paused track shows its
     * time steadily.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up on demand and may not exist in the control layout; the time text
     * is reset to 0:00 either way.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Keeps the service's playlist position when a freshly loaded playlist replaces it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist first, so matches(playlist) compares the service's
        // list with the new one. When the service holds a different instance of the same playlist,
        // its playing item is carried over. Example: the service plays item X at index 2, and the
        // new list also has X at 2, so index 2 is kept. A service list that is neither matching
        // nor the same playlist returns early and is left in place.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item. Otherwise that item is looked up in the new list, first as an item and
                    // then by uri, and with no current item the index is -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show what the player
                // is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no service playlist, the new list is handed over directly without any index
            // carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's playlist, so nothing
     * here changes before the service connects or while it plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra must hold an exact PlaybackState name, because Enum.valueOf throws
            // for any other value, null included.
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(s)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, starts blinking and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows the play button and blinks. The title is
                    // blanked only when it holds something other than the no_track string, so a
                    // "no track" message stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateNowPlayingUi, which also restarts the one-second
                    // progress chain.
                    case Playing:
                        showsSeekBar();
                        showsTimeDisplay();
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    // Paused shows the play button and stops blinking, so the time stays visible.
                    case Paused:
                        updatePlayButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // Each state change redraws every row so their icons follow the service;
                // recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0 when it is missing.
            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                showsTimeDisplay();
                int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            // Empty or missing text shows the no_track string. Non-empty text is blanked while the
            // service is stopped with a status other than no_track, the same rule the Stopped case
            // uses.
            if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String s = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    // Keep the status text when stopped, otherwise clear it
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
                return;
            }
            // The first test is true for every action except TRACK_CHANGED, so this branch runs
            // only for ERROR and shows its message as the title; TRACK_CHANGED changes nothing
            // here.
            if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoplayEnabled();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and removed
     * in onStop.
     */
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
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service should receive the new list is decided against the old playlist
            // field: true when the service has no playlist or holds the same playlist.
            boolean useAudioServicePlaylist = false;

            if ("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    useAudioServicePlaylist = true;
                }

                // The modes are read before the field is replaced, so with no stored shuffle
                // preference the old playlist's mode carries over to the new one.
                Playlist.RepeatMode rm = getPlaylistRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistShuffleMode();

                // The manager passes its result through this static getter. A null result changes
                // nothing, and the method returns.
                Playlist newPlaylist = Radio68984_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // Carries the service's playing index into the new list before it is displayed
                    // and saved.
                    syncServicePlaylist(playlist);

                    // refreshList attaches the list and may start autoplay. savePlaylist then
                    // makes this list the manager's current one and starts the SAVE action.
                    refreshList();
                    savePlaylist();

                    if (useAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsSeekBar();
                    showsTimeDisplay();
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                    isAutoplayEnabled();
                }
                return;
            }

            // No stored copy could be loaded, so the list is rebuilt from the resource arrays
            // through the EXPAND action.
            if ("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
                return;
            }

            // Adopted like LOADED but not saved here, since reloadPlaylist already asked the
            // manager to save after expanding. The refresh progress stops whether or not a
            // playlist came back.
            if ("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Is the audio player playing this playlist? If so, update the running playlist
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    useAudioServicePlaylist = true;
                }

                Playlist.RepeatMode rm = getPlaylistRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistShuffleMode();

                Playlist newPlaylist = Radio68984_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (useAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoplayEnabled();
                }

                stopRefreshAnimation();
                return;
            }

            // As in the player receiver, only ERROR gets past this test. The STATUS name goes
            // through valueOf, which throws for an unknown name; only ERROR_EXPANDING acts, by
            // stopping the refresh progress.
            if (!"com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by the cache connection before execute. Through it the background pass reads
         * the activity's playlist, both services and cachedFileExists.
         */
        Radio68984 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean rebuildPlaylist = false;

            if (currentPlaylist != null && activity.cacheService != null) {

                // Storage counts as readable when mounted read-write or read-only. When it is not
                // readable, every cached mark this pass reaches is dropped.
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as current and any PLAYING or STREAMING entry is set to STOPPED.
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(currentService.getPlaylist());

                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = currentService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {

                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items the cache service already knows get their file and
                            // download states checked.
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem citem = activity.cacheService.getCacheItem(itemUrl);
                                // An item marked cached whose file is gone, or whose storage
                                // cannot be read, loses the cached mark.
                                if (citem.cached) {
                                    if (!(storageReadable && activity.cachedFileExists(citem.fileName))) {
                                        activity.cacheService.setItemCached(itemUrl, false);
                                        rebuildPlaylist = true;
                                    }
                                }
                                else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(citem.fileName)) {
                                        activity.cacheService.setItemCached(itemUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    rebuildPlaylist = true;
                                }

                                CacheItem.CacheState state = citem.state;

                                // Check for auto download
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // Stop old audio that is still on
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    rebuildPlaylist = true;
                                }
                            }

                            // Check playing state
                            if (isSamePlaylist && isCurrentItem) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!currentService.isPaused()) {
                                        // A current item whose service is neither playing nor
                                        // paused is left as it is, and this step does not force a
                                        // redraw.
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                }
                                rebuildPlaylist = true;
                            }
                        }
                    }
                }
                else {
                    // Test the existence of all cached items
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {

                            String itemUrl = item.uri;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem citem = activity.cacheService.getCacheItem(itemUrl);
                                if (citem.cached) {
                                    if (storageReadable && activity.cachedFileExists(citem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(itemUrl, false);
                                }
                                else {
                                    if (citem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(citem.fileName)) {
                                        activity.cacheService.setItemCached(itemUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                rebuildPlaylist = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
            return new Boolean(rebuildPlaylist);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean rebuildPlaylist = (Boolean) result;

            if (!isCancelled() && rebuildPlaylist && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons, sets up the list and restores
     * the saved state. It then reads the launch extras and decides how the playlist is obtained,
     * and finishes with the volume stream, the banner, the rotation and the control tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68984_activity_title);

        // The stub is replaced by radio_controls. NO_ID keeps the inflated view's own id, and the
        // stub is hidden if nothing was inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubInflated = viewStub.inflate();
            if (stubInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they can only be found after the stub is
        // inflated; this activity handles their clicks in onClick.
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

        // The app name resource is looked up once and later used as the fallback share text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // A showing dialog or a saved pendingItem sets restoringTrackInfo. Below, that makes
        // loadPlaylist pass a max age of 0 instead of 86400000 ms, which is 24 hours.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // The restored title is shown at once, before any player broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Does the PlaylistManager already have a playlist going?
        if (!Radio68984_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68984_track_types, R.array.Radio68984_track_files);

            if (playlistExpandable) {
                refreshPending = true;
                // Example: a fresh start with no dialog passes 86400000 ms, while a restore of the
                // info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Load the playlist from the static resources
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Radio68984/radio_playlist_378077_396765_68984";
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Radio68984_track_files,
                        R.array.Radio68984_track_titles, R.array.Radio68984_track_descriptions,
                        R.array.Radio68984_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // The chained assignment sets both refreshPending and playlistExpandable to the
                // same result.
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68984_track_types, R.array.Radio68984_track_files);
            }

            if (Radio68984_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stays -1 when the window manager returns no display.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            initialRotation = d.getRotation();
        }
        // Tint the controls with the toolbar text color
        applyToolbarColors(-1);
    }

    /**
     * Starts the manager's LOAD action with the playlist file name and the max age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long cacheDuration) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.action.LOAD", null, this,
                Radio68984_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68984_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDuration);
        startService(intent);
    }

    /**
     * Resets the manager's current playlist to an empty one with the same path, id and modes, then
     * starts EXPAND with the resource array ids and a request to save afterwards. The refresh
     * progress starts now, or when the menu item exists.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68984_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Radio68984/radio_playlist_378077_396765_68984";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = getClass().getName();
        Radio68984_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68984_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68984_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68984_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68984_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68984_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68984_activity_title);
    }

    /**
     * Names of the parent activities come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Supplies audio_main as the layout, which holds the list, the control stub and the ad
     * container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Back from the write-settings screen, the pending sound assignment goes on only if writing is
     * now allowed and both pending values are set; otherwise they are cleared. Every result still
     * reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed. The refresh item is kept
     * only while refreshPending is set, and progress deferred by updateRefreshItem starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the menu along with the flag true.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The delayed ad load also reloads this screen's banner into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch, drops the item and service references and stops the blinker,
     * so its runnable no longer changes the view.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Items not marked handled fall through to the base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            // This entry only ever shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first, so refreshList can scroll back once the expanded
            // list arrives. Two events are logged, one labelled with the screen name and one
            // without a label.
            case R.id.refresh:
                saveListPosition();
                reloadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68984");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            // The repeat entries need a playlist; with none they are left to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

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

            // With a track in the service, the text is "listening to" its now-playing title, and a
            // remote item's uri is appended after a space. Otherwise the label of the playlist's
            // current item is used. When both give nothing, the app name is shared.
            case R.id.share: {
                String s = "";

                // Use the now playing text of the service if there is one
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem ritem = audioService.getCurrentItem();
                    if (ritem != null && ritem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += ritem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = getNowPlayingText(playlist.getCurrentItem());
                }

                String msg = s.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : s;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the base class also sees them and its
            // result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stopping goes through the service's own stop action, sent with startService.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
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
     * Saves the list position so refreshList can restore it, and clears the retaining flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For expandable lists, the manager's stored status decides the next step: EXPANDED expands
     * again, SAVED loads with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio68984_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the player type, binds the player once, binds the cache, registers the three receivers
     * and brings the controls up to date. serviceBindRequested stops a second bind while the first
     * is still waiting for its connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes the bind result, so a failed bind is not unbound in onStop.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when no title
     * view is cached, the time shows the position or 0:00, and the progress chain is restarted.
     * Removing the callbacks before posting keeps a single chain running.
     */
    private void updateNowPlayingUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the sync
     * task, unbinds both services and removes the receivers. It also drops cached views so they
     * are found again, ends the progress chain and stops the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Do not save the playlist if an update is in progress
        if (playlistExpandable && !Radio68984_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // With the title view dropped, the next updateNowPlayingUi writes the title again.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        stopRefreshAnimation();
    }

    /**
     * -1 means "take the primary colour of the toolbar_theme style"; since -1 is also opaque white
     * as ARGB, passing white is handled the same way. With no theme style, textColor keeps its old
     * value. The secondary colour is the theme accent, falling back to textColor. The play, pause
     * and stop icons and the two texts are then tinted.
     */
    private void applyToolbarColors(int c) {

        // On launch, use the text color of the toolbar theme
        if (c == -1) {
            int styleResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                c = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, styleResId));
                textColor = c;
            }
        }
        else {
            textColor = c;
        }
        secondaryTextColor = textColor;
        int selectedResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (selectedResId != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, selectedResId), textColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A primary colour of -1 leaves the control background alone; the text colour goes to
     * applyToolbarColors with the same -1 rule.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColorRgb, int textColor) {

        if (primaryColorRgb != -1) {
            toolbarColor = primaryColorRgb;
            LinearLayout tb = (LinearLayout) findViewById(R.id.music_controls);
            if (tb != null) {
                tb.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * One private preference file holds the shuffle and repeat choices.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored shuffle choice, else the playlist's, the service's or SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {

        // valueOf throws if the stored string is not a ShuffleMode name. Example: a stored
        // "SHUFFLE" gives SHUFFLE; with nothing stored and a playlist loaded, the playlist's own
        // mode is returned, even when that is null.
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode sm = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (sm == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            sm = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return sm;
    }

    /**
     * The group id encodes the action and the item id holds the row position, so
     * onContextItemSelected reads both back. Track info, group 6, is offered only for a non-null
     * item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int pos) {

        if (playlist != null && playlist.isValidIndex(pos)) {

            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones only on devices with telephony
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes to the base class. onCreateTrackMenu adds
     * groups 1 to 4 and 6, and groups 11 to 19 are handled here too. Every group listed here
     * returns true, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int pos = item.getItemId();
        if (pos != -1) {

            int groupId = item.getGroupId();
            switch (groupId) {

                // Stores the item and shows the spinner; onPrepareDialog then starts the fetch for
                // pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem ritem = playlist.getItem(pos);
                        if (ritem != null) {
                            ritem.type.isLiveStream();
                            pendingItem = ritem;
                            showDialog(DIALOG_TRACKINFO_PENDING);
                        }
                    }
                    break;

                // The sound groups check system write permission first. Without it the user is
                // sent to the settings screen and the request waits in the pending fields; when
                // the group is not allowed nothing happens.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_AUDIO_PERMISSIONS_RINGTONE, pos);
                            return true;
                        }
                        requestWriteSettingsThenSet(REQUEST_AUDIO_PERMISSIONS_RINGTONE, pos);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_AUDIO_PERMISSIONS_NOTIFICATION, pos);
                            return true;
                        }
                        requestWriteSettingsThenSet(REQUEST_AUDIO_PERMISSIONS_NOTIFICATION, pos);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_AUDIO_PERMISSIONS_ALARM, pos);
                            return true;
                        }
                        requestWriteSettingsThenSet(REQUEST_AUDIO_PERMISSIONS_ALARM, pos);
                        return true;
                    }
                    break;

                // Shares the item's label, or the app name when the label is empty; a missing item
                // or playlist shows an error toast instead.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ritem = playlist.getItem(pos);
                            if (ritem != null) {
                                String s = getNowPlayingText(ritem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                                intent = sendIntent;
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
                            return true;
                        }
                    }
                    break;

                // Download the track and play it when done
                case 11:
                    // Builds a PLAY intent for the service and a pending load intent for the
                    // playlist file. Both are wrapped as PendingIntents and handed to the cache
                    // service's download, so playback can start once the file arrives; without a
                    // bound cache service the DOWNLOAD action is sent with AUTOPLAY true. Distinct
                    // request codes from IdGenerator keep the two PendingIntents apart.
                    if (playlist != null) {
                        AudioItem ritem = playlist.getItem(pos);
                        if (ritem != null && ritem.isDownloadable() && !ritem.type.isLiveStream()) {

                            int id = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = ritem.title;

                            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", pos);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68984_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio68984_PlaylistManager.createLoadIntent(this, "Radio68984_playlist.json");
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, id, intent, 0);
                            // A null PendingIntent shows an error and ends handling without
                            // downloading.
                            if (pi == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (cacheService != null) {
                                cacheService.download(ritem.uri, false, true, pi);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", ritem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68984");
                        }
                    }
                    break;

                // Download the track
                case 12:
                    // Queues a download of a downloadable, non-live item, or sends DOWNLOAD with
                    // AUTOPLAY false when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem ritem = playlist.getItem(pos);
                        if (ritem != null && ritem.isDownloadable() && !ritem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(ritem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", ritem.uri);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancel a download currently in progress
                case 13:
                    // Cancelling needs the bound cache service; there is no fallback intent for
                    // it.
                    if (playlist != null && cacheService != null) {
                        AudioItem ritem = playlist.getItem(pos);
                        if (ritem != null) {
                            cacheService.cancelDownload(ritem.uri);
                            return true;
                        }
                    }
                    break;

                // Play the selected track
                case 14:
                case 15:
                    // Both groups play the chosen row through playTrack and log a play event.
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68984");
                    return true;

                // Pause the current track
                case 16:
                    // Pauses only when the service plays this playlist and the row is its current
                    // index; autoplay is turned off first.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                // Stop the current track
                case 17:
                    // Stops under the same conditions as pause, also after turning autoplay off.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                // Reset the playback position of the track
                case 18:
                    // For the current track the player is released and its saved progress reset to
                    // 0; for any other track only the progress is reset. The list is redrawn when
                    // something was reset.
                    if (audioService != null && playlist != null) {

                        boolean itemReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            itemReset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            itemReset = true;
                        }
                        if (itemReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Delete the cached file
                case 19:
                    // Deletes through the bound cache service or, when it is not bound, through
                    // the DELETE action.
                    if (playlist != null) {
                        AudioItem ritem = playlist.getItem(pos);
                        if (ritem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(ritem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", ritem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    // Any other group goes to the base class.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Before API 23 there is no runtime gate on system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then asks for confirmation. Yes opens this package's
     * write-settings screen for a result; No or Cancel clears the pending values. The same
     * listener serves both buttons and tells them apart by which.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Storage permission is required. When granted, the sound is set at once and the pending
     * values cleared. Otherwise a rationale dialog or a direct request follows, and the answer
     * comes back to onRequestPermissionsResult under the request code.
     */
    private void setSoundWithPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            // Explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68984.this,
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        switch (requestCode) {

            case REQUEST_AUDIO_PERMISSIONS_RINGTONE:
                setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_AUDIO_PERMISSIONS_NOTIFICATION:
                setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_AUDIO_PERMISSIONS_ALARM:
                setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The first grant result decides; an empty array, as from an interrupted request, counts as a
     * refusal. The pending values are cleared for every code, unrelated ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_AUDIO_PERMISSIONS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_AUDIO_PERMISSIONS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_AUDIO_PERMISSIONS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Requires mounted storage, a playlist and a valid index. Live streams are refused, and so are
     * ringtones without telephony; otherwise SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setSound(int position, int soundType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem ritem;
                if (playlist.isValidIndex(position)) {
                    ritem = playlist.getItem(position);
                }
                else {
                    ritem = null;
                }
                if (ritem != null) {

                    if (ritem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", ritem);
                        i.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(i);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, and a back press goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(R.string.ok_button, listener)
            .setNegativeButton(R.string.cancel_button, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Throws for any type other than the three RingtoneManager constants that setSound's callers
     * pass.
     */
    private String getSoundTypeName(int soundType) {

        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise progressPending is
     * set so onCreateOptionsMenu starts it once the item exists.
     */
    private void updateRefreshItem() {

        // The menu item may not exist yet; start the progress once it does
        boolean needUpdate;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needUpdate = false;
        }
        else {
            needUpdate = true;
        }
        progressPending = needUpdate;
    }

    /**
     * Collapses the action view if the item exists and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshPending);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The service counts as playing this screen's list when it is connected and holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or 0 without a
     * playlist. Previous and next go through the service while it plays this list; otherwise they
     * move the local index and redraw.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68984");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Any mode other than SEQUENTIAL, including a null mode, is treated as on and
                    // switches back to SEQUENTIAL.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Switch to the next repeat mode
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
                // or mode as OFF.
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
     * Applies the mode to both this playlist and the service's, stores it under PLAYLIST_MODE with
     * a synchronous commit and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences audioPrefs = getAppPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Playing counts only while the service plays this list, and exactly one of play and pause is
     * shown. Example: isPlaying true while the service plays another list still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {

        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the mode on the service and on the playlist and stores it under REPEAT_MODE with a
     * synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences audioPrefs = getAppPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the toast once and reuses it, so each message replaces the last; empty messages are
     * ignored.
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
     * statusText is stored even when the title view is missing, so the text is still saved with
     * the instance state.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up on first use and kept until onStop clears the other cached views.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Negative positions, such as -1 for a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {

        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68984");
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item gets a space and its uri appended, and an item without a title uses its uri alone. The
     * result is wrapped in the listening_to string, or is "" when nothing is found.
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";

        // Build a label describing this item
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String label = title + " (";
                    if (haveArtist) {
                        label += artist;
                        if (haveAlbum) {
                            label += ", " + album;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        label += album;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        label += year;
                    }
                    title = label + ")";
                }

                if (item.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    s = title;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * The info dialog clears showingTrackInfo on OK or cancel. The spinner's cancel stops a
     * running fetch and removes the dialog, so the next showDialog builds and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_TRACKINFO_PENDING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch is running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACKINFO_PENDING);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Makes this playlist the manager's current one before starting SAVE, since the manager saves
     * that static value.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68984.PlaylistManager.action.SAVE", null, this,
                Radio68984_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68984_playlist.json");
        Radio68984_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs on every showDialog. For the info dialog each section is filled and empty ones are
     * hidden; for the spinner the fetch that matches pendingItem's kind is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the no-title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Heading, divider and text of each section are shown or hidden together,
                // depending on whether its field is non-empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posting delays the scroll until the view is laid out with the new
                            // text. Only the description branch restores it, so a dialog without a
                            // description opens at the top.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACKINFO_PENDING) {
            // Live streams are fetched with StreamInfoTask unless their uri is the last one that
            // failed, in which case empty stream info is shown at once. Assets go to
            // MetadataLoadTask and remote items to RemoteInfoTask.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 info) {
                                showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Records the failing url so the next request for this stream
                                    // skips the fetch.
                                    lastBadHtml = url;
                                }
                            });
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }

                pendingItem = audioItem;
                // Clears the pending state, takes artist, album and year from the metadata, using
                // empty strings when it is null, and shows the info dialog.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACKINFO_PENDING);
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACKINFO);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                };

                if (audioItem.isAsset()) {
                    MetadataLoadTask task = new MetadataLoadTask(listener);
                    pendingTask = task;
                    try {
                        // Assets may be stored in the playlist's audio folder
                        String filename = audioItem.uri;
                        // An asset URL is looked up inside the playlist's audio folder, for
                        // example folder "audio" with url "a.mp3" gives "audio/a.mp3". With a null
                        // playlist (still loading) or a null or empty folder the url is used alone.
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex) {
                        // The failing asset clears the pending state. The spinner is removed and
                        // the toast shown from a posted runnable, which runs after onPrepareDialog
                        // has returned.
                        ex.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACKINFO_PENDING);
                                    Toast.makeText(Radio68984.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pendingItem the spinner is removed and an error is shown, again from a
            // posted runnable.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACKINFO_PENDING);
                        Toast.makeText(Radio68984.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the current index and takes the item from the adapter; nothing is sent without the item
     * or a connected service. Then it sends PLAY with the index. If the service is not bound, the
     * same intent is used to bind, and the UI updates on connection instead of now.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem ritem;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            ritem = (AudioItem) adapter.getItem(trackIndex);
        }
        else {
            ritem = null;
        }

        if (ritem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // The title will be updated by the service's broadcasts
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * The empty stream info is recognised by identity. Example: item "Station" with song "Tune"
     * becomes "Station", two line separators, then "Tune". The stream section lists status,
     * current and unique listeners, peak, max and bitrate, one per line. Artist, album and year
     * are cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 info) {
        String shoutcast;
        if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
            String newline = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                newline +
                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                newline +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                newline +
                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                newline +
                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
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
     * Can be called from a task callback, so the UI work is posted to the handler. The analytics
     * label is chosen when the runnable runs, after onError may have recorded the url.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACKINFO_PENDING);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row. A
     * launch track, or else the first track when pendingAutoPlay is set, is played only if the
     * service is stopped, or paused on another list.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68984));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads as isStopped() || (isPaused() &&
                // !isSamePlaylist). The launch track is therefore played while the service is
                // stopped, or while it is paused on some other playlist. It is never played
                // while the service is busy with this one.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A -1 from the layout manager, meaning no fully visible row, is stored as 0. The playback
     * state name and the current index are stored alongside it.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1) {
                top = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);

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
     * False for a null url or the last failing one; true for any other url.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
}
