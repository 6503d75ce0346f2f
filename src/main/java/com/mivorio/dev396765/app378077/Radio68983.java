/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, playing it through
 * a bound AudioService and caching tracks through a bound AudioCacheService. The playlist is built
 * from resource arrays or, when expandable, loaded or rebuilt by Radio68983_PlaylistManager, whose
 * local broadcasts replace the playlist field and hand it to the audio service. Service broadcasts
 * and a one-second position loop keep the title, time and buttons in step only while the service
 * plays this same playlist. onStart binds both services and registers three receivers, and onStop
 * undoes all of it. Track-info dialogs and the ringtone permission chain keep their progress in
 * fields.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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
 * Radio activity that plays its playlist through the {@code AudioService} class.
 */
public class Radio68983 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Taken in onCreate and used by onStart and onStop to register and unregister the three
     * receivers below.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart checks for null so
     * a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder's serviceRef when the connection comes up and cleared in onDestroy;
     * almost every playback action checks it for null before use, because clicks and broadcasts
     * can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, and serviceBinding turns true as soon as
     * bindService is called. Together they stop onStart and playTrack from binding twice, and they
     * tell onStop whether there is a binding to undo.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    int appNameResId = -1;
    /**
     * These flags gate both the entries onCreateTrackMenu adds and the handlers in
     * onContextItemSelected, so an entry that is not offered is also ignored if its group id
     * arrives.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Carry a ringtone request across the write-settings screen and the storage-permission dialog.
     * The type is 1, 2 or 3, the same numbers used as context-menu group ids and as the permission
     * request code; -1 in either field means no request is waiting.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    private static boolean ready = true;
    /**
     * Set in cacheServiceConnection; cacheBound takes the return value of bindService in onStart,
     * so it is true from the bind request on, not only after connection.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoTask cacheObserver;
    /**
     * A new task is created on every cache-service connection and is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track-info dialog (id 2) is meant to be showing; the OK button and cancel
     * clear it, and it is saved across recreation so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog, captured in onSaveInstanceState
     * and reapplied after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The track whose details the progress dialog (id 3) is fetching; it is saved as a Parcelable
     * so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * The trackInfo strings are the contents of the track-info dialog: an empty or null value
     * hides that section, and all of them are saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last stream whose details failed to load; a later request for the same uri skips
     * the network. Declared volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * The list shown by the adapter. It can be replaced by the service's own equal playlist on
     * connection or by the playlist manager's result, so other code must read the field each time
     * rather than keep a copy.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * True when the resource arrays call for the playlist manager to load or rebuild the list
     * instead of building it in onCreate.
     */
    private boolean playlistExpandable = false;
    /**
     * Kept only while the menu shows a refresh item; null when refreshNeeded is false or the menu
     * has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu starts it
     * once the item is found.
     */
    private boolean refreshSpinnerOn = false;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean refreshNeeded = false;
    /**
     * One Toast reused by showToast so that repeated toggles replace the text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Requests to start playback as soon as both the playlist and the service are available.
     * autoPlayTrack comes from the AutoPlayTrack intent extra, -1 meaning none, and takes
     * precedence over autoPlayPending.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The view references below are looked up lazily with findViewById; onStop clears seekBar and
     * trackTitleView so they are found again after the activity returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, saved in onSaveInstanceState and compared against the
     * no_track string when playback stops.
     */
    private String statusText;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Display rotation read in onCreate; -1 means the display was unavailable.
     */
    private int rotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef read; the result is checked
            // for null before any service call below, while serviceBound is set regardless.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Returns early unless the service plays this playlist, so a connection to a service
            // busy with another list leaves the controls untouched.
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused track of this playlist resumes the blinking time display that onStop
                // stopped.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkAnimator != null) {
                        blinkAnimator.start();
                    }
                }
            }

            // Playlist handoff: an empty service takes this list; a service already holding the
            // same playlist wins and its instance replaces the local one, so both share the
            // current index and state; a service holding a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // The service has no playlist, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // We got a playlist from the service so use it.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is repointed so the rows draw from the service's instance
                        // rather than the discarded local one.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // An explicit track index beats the generic request for the first track, and both
                // are cleared so autoplay fires once per request even if the service reconnects.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is named and this activity's cache data requested before the sync
            // task starts, so the task runs against the cache service as it stands after these
            // calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio68983_cache.dat");
            // The task reaches the playlist and both services through the activity field rather
            // than copies, reading whatever those fields hold when it runs.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio68983.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flags change; cacheService keeps its reference after a disconnect.
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, making the paused time
     * blink. Because a stop can leave it hidden, every caller that stops the blink sets the view
     * back to VISIBLE.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position once, then reposts itself one second later only while the service
     * reports playing, so the loop ends by itself when playback pauses or stops. refreshPlaybackUi
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00
                    // instead of a formatted -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(getTimeText(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(getTimeText(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Formatting of the position value is delegated entirely to TimeFormatter.
     */
    private static String getTimeText(int seekPosition) {
        return TimeFormatter.format(seekPosition);
    }

    /**
     * Brings title, time, buttons and the position loop in line with the service, and does nothing
     * unless the service plays this playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is refilled only when no title view is cached, which is the case after
            // playTrack or onStop cleared it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            setTimeText(seekPosition != -1 ? getTimeText(seekPosition) : "0:00");

            // Removing the runnable before posting keeps exactly one update loop running, even
            // when this is called several times in a row.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }

        // Pause shows while the service reports playing and play otherwise; updatePlayPauseButtons
        // checks the playlist again.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Turns audio-service broadcasts into UI changes. Every action is ignored while the service
     * plays some other playlist, so another screen's playback never shows up here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Handles broadcasts from the Audio Service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing restarts the position loop through refreshPlaybackUi, then stops
                        // the blink and forces the time visible in case the blink left it hidden.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;

                    // Preparing a new track shows its text, switches to the pause button and
                    // resets time and progress to zero before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset time display to 0:00.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkAnimator != null && currentTimeView != null) {
                            blinkAnimator.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // When stopped the title is blanked, except when it already shows the
                        // no_track text, which is kept.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, since rows show the playing state of their
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0, so a broadcast without a position resets the bar
                    // and shows 0:00.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setTimeText(getTimeText(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(getTimeText(seekPosition));
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text received while the
                // service is stopped is blanked, unless the title currently shows no_track: with
                // title "Song" and state Stopped, "Song" becomes "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                // Error text replaces the title; a broadcast without a message changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily; when the layout has no time_current view the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState still saves
        // the last title.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * Receives the playlist manager's results. Loaded and expanded lists replace the playlist
     * field, a failed load falls back to rebuilding, and errors only stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Handles broadcasts from PlaylistManager service.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: true when the service has no playlist or
                // one equal to the old list, so the new list is pushed to the service only if the
                // service was idle or on this playlist.
                boolean audioServicePlaylistIsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list always starts with repeat off and takes its shuffle mode from the
                // stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The manager hands its result through a static current playlist rather than the
                // intent; null means there is nothing to install.
                Playlist loadedPlaylist = Radio68983_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Aligns the new list's current index and state with what the service is
                    // playing, then hands the list to the service unless the service holds an
                    // unrelated playlist.
                    syncServicePlaylist(playlist);

                    // The adapter switches to the new list and restores the saved scroll, then the
                    // list is written back through the manager's save action.
                    setupPlaylistAdapter();
                    savePlaylist();

                    if (audioServicePlaylistIsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // A paused track of this playlist resumes blinking, the same step
                    // onServiceConnected takes.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkAnimator != null) {
                                blinkAnimator.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, without the save here, since the expand request
                // itself asks the manager to save afterwards.
                boolean audioServicePlaylistIsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio68983_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    if (audioServicePlaylistIsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; a present one must name a PlaylistStatus
                // constant for valueOf. Only an expansion error stops the spinner.
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position over to a new list before handing the list to the service.
     * Playlist.prepare() is called before any comparison; the steps run only with a service and a
     * non-null list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Nothing is aligned when the service list already matches the field. A service
                // list that is a different playlist altogether returns early and keeps it.
                if (servicePlaylist.matches(playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if the service list's item at that index
                    // is the service's current item; otherwise the item is searched in the new
                    // list, first as an item, then by uri.
                    if (serviceIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()) == false) {
                        // The indices differ, so look up the service's current item in the new list.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = newPlaylist.indexOf(audioItem);
                            if (serviceIndex == -1) {
                                // Try finding the track by URI.
                                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }

                    // Example: the service plays item X at index 4, and X sits at index 2 in the
                    // new list; the lookup yields 2 and the new list's current index becomes 2. An
                    // index not found stays -1 and is not applied.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new list takes the service's state even when no index alignment was needed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Handles broadcasts from the AudioCache service.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static String getAnalyticsEventName() {
        // "Radio" lowercases to "radio", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when the list can be refreshed; a spinner requested
        // earlier, while no menu existed, starts now that the item is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerOn) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class overload that also takes the inflater and a flag, and returns its
        // result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. With no item yet,
     * refreshSpinnerOn records the request for onCreateOptionsMenu; once expanded the request is
     * cleared.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerOn = false;
        }
        else {
            refreshSpinnerOn = true;
        }
    }

    private void stopRefreshSpinner() {
        // Collapsing is skipped without a menu item, but the pending request is always cleared, so
        // a spinner asked for earlier will not start later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerOn = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Share text prefers the service: listening_to with the now-playing text unless it is
            // the no_track string, then a space and the uri for a remote item. With no service
            // track the playlist's current item is described instead, and an empty result falls
            // back to listening_to with the app name.
            case R.id.share:
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false) {
                        shareBody = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }

                        shareBody += serviceItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareBody = buildNowPlayingText(currentItem);
                    }
                }

                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                // Stop is sent as a start-service intent with the service's own stop action rather
                // than a direct call.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_on:
                // Shuffle items set handled to false so the base class also sees them; the return
                // value then comes from the base class.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they go to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The scroll and playback state are saved before the list is rebuilt, so
                // setupPlaylistAdapter can restore the scroll when the expanded list arrives. Two
                // events are logged, one with this activity's label and one without.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68983");

                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class, and its result is returned.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored preference wins; without one the mode comes from the local playlist, then
        // from the service, and finally defaults to SEQUENTIAL. A stored name that is not a
        // ShuffleMode constant makes valueOf throw.
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        else {
            return playlistMode;
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, which may be the same object,
     * then persists it under PLAYLIST_MODE, where getPlaylistMode reads it back. commit writes
     * before returning.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast, which is how the options-menu items change the
        // mode silently.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat goes through the service's setter and onto the local list, and is persisted under
     * REPEAT_MODE in the shared preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved; -1, when no row is fully visible, becomes 0 so the
        // list restores to the top.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        // This activity-private file is separate from getAppPreferences; setupPlaylistAdapter
        // reads listIndex back from it.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                // With a playlist, its state name and current index are saved too; without one,
                // only the scroll position is.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named file that any class can open with the same name, unlike the activity-private
        // file used for scroll state.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
     * and a phone for ringtones. The first failure shows a long toast; if all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem selectedAudioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (selectedAudioItem != null) {
                if (selectedAudioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(Radio68983.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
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

    /**
     * Maps the three RingtoneManager types to their labels; every caller in this class passes one
     * of these, and any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded into contentAdLayout after the base class has run its own delayed
        // load.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the track-info view only when the dialog is meant to show and
                // onCreateDialog has inflated the view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title is replaced by the track_has_no_title string;
                        // the title row itself is never hidden.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Heading, divider line and text of a section are shown or hidden together: a
                    // non-empty value shows all three, and an empty or null one sets all three
                    // GONE so no blank gap remains.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album section, with the same show-or-hide rule as artist.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year section, with the same rule.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Stream status section, filled by showTrackInfo for live streams and set
                    // empty for other tracks.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    // Description section; only this section restores the saved scroll position.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling at once would use the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:
                // The progress dialog starts the fetch. Live streams use StreamInfoTask, asset
                // tracks MetadataLoadTask and other tracks RemoteInfoTask; each path ends by
                // removing this dialog and showing dialog 2.
                final AudioItem trackItem = pendingTrack;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A null uri, or one equal to lastBadHtml, skips the network and shows the
                        // item with the empty stream info.
                        if (isDifferentFromLastBad(trackItem.uri)) {
                            pendingTrack = trackItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                                    @Override
                                    public void onLoaded(TrackMetadata2 metadata) {
                                    showTrackInfo(trackItem, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Recording the failing uri makes the next request for it
                                        // go straight to the empty info. No dialog change is made
                                        // here.
                                        lastBadHtml = url;
                                    }
                                });

                            // Kept so cancelling the progress dialog or destroying the activity
                            // can cancel the fetch.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {trackItem.uri});
                        }
                        else {
                            showTrackInfo(trackItem, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        pendingTrack = trackItem;
                        // A null metadata result leaves artist, album and year empty, which hides
                        // those sections; title and description come from the playlist item.
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        if (trackItem.isAsset()) {
                            MetadataLoadTask loadTask = new MetadataLoadTask(listener);
                            trackInfoTask = loadTask;

                            try {
                                String filename = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins a non-empty folder and the uri: folder
                                // "radio" with uri "a.mp3" opens "radio/a.mp3"; a null or empty
                                // folder opens "a.mp3".
                                String path = folder != null && "".equals(folder) == false ? folder + "/" + filename : filename;

                                loadTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped and removal
                                // of the progress dialog is posted so it runs after this prepare
                                // call has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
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
                            // Items that are neither live streams nor assets are read by uri with
                            // RemoteInfoTask, sharing the same callback.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // Without a pending track, for example after a recreation that saved none, the
                    // progress dialog is dismissed and the failure logged.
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
                break;

            default:
                // no op
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void expandPlaylist() {
        // Rebuilds the list from resources. The manager's current playlist is seeded with a
        // playlist built from the path, source, modes and this class name as id; the EXPAND intent
        // carries the resource array ids and asks for a save afterwards. The result arrives as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68983_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68983/radio_playlist_378077_396765_68983";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68983_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68983_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68983_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68983_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68983_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68983_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void loadPlaylist(long ageLimitMillis) {
        // Asks the manager to read the saved JSON file, passing the age limit from the caller; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.action.LOAD", null, Radio68983.this, Radio68983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68983_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.action.SAVE", null, this, Radio68983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68983_playlist.json");
        // The list to save travels through the manager's static current playlist, not through the
        // intent.
        Radio68983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches the adapter on first use and afterwards points it at the new list, restores the
     * saved scroll, then handles a waiting autoplay request. Returns at once when there is no
     * RecyclerView.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68983);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; playing audio or a paused track of
                // this list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && servicePlaylistIsPlaylist != true) {
                    playTrack(autoPlayTrack);
                }
                // The explicit index is consumed even when playback did not start: autoPlayTrack 2
                // with the service paused on this list plays nothing and becomes -1.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean servicePlaylistIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && servicePlaylistIsPlaylist != true) {
                    playTrack(0);
                }
            }
            else {
                // With no request waiting, nothing more is done.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reconciles cache entries with the playlist and playback, running doInBackground off the UI
     * thread while reading the activity's fields. It returns whether any entry changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68983 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (playlist == null || activity.cacheService == null) {
                if (playlist != null) {
                }
            }
            else {
                // The storage and network checks are made once per run, not once per item.
                String storageState = Environment.getExternalStorageState();
                // Storage counts as readable when mounted read-write or read-only; both this and
                // the download check are read once for the whole run.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean servicePlaylistIsPlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another playlist, the empty item makes every match
                    // false, so no row is treated as current.
                    AudioItem currentAudioItem = servicePlaylistIsPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops between items once the task is cancelled, and the result then
                    // reflects only the items already checked.
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                        } else {
                            String key = item.uri;
                            boolean match = item.isSameAs(currentAudioItem);
                            // Only items the cache knows are checked. A cached entry whose file is
                            // gone becomes uncached; an uncached DOWNLOADED entry becomes cached
                            // when its file exists, and NONE when it does not.
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // Unreadable storage counts as a missing file, so every cached
                                    // entry is marked uncached while storage is unmounted.
                                    boolean fileExists = storageReadable && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists == false) {
                                        activity.cacheService.setItemCached(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = storageReadable && activity.cachedFileExists(cacheItem.fileName);

                                        if (fileExists) {
                                            activity.cacheService.setItemCached(key, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are re-queued with the cache service when
                                // downloads are allowed, for downloadable items that are not live
                                // streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (servicePlaylistIsPlaylist == false || match == false)) {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not playing from this list becomes STOPPED.
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item of this playlist gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other service state it keeps
                            // its entry unchanged.
                            if (servicePlaylistIsPlaylist && match) {
                                // The audio service is playing this item from this playlist.
                                CacheItem.CacheState state;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (currentService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setItemStatus(key, state);
                                changed = true;
                            }
                        }
                    }

                }
                else {
                    // Without an audio service only the file checks run; queued and playing states
                    // are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                        } else {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean fileExists = storageReadable && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists == false) {
                                        activity.cacheService.setItemCached(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = storageReadable && activity.cachedFileExists(cacheItem.fileName);

                                        if (fileExists) {
                                            activity.cacheService.setItemCached(key, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled
            // before it finished.
            if (isCancelled() == false && updated && activity.recyclerView != null) {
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

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service and a non-empty name whose path, resolved by the
        // service, exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Plays a row. The list's current index moves first, even without a service, then the item is
     * read from the adapter; with both an item and a service, the list is handed over and a play
     * intent carries the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi refill the title
            // from the service.
            trackTitleView = null;

            // Without a binding the same intent is bound, and the connection callback refreshes
            // the controls; with one, they refresh now.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean playStarted = false;
        // Each context entry carries the track index as its item id and the action as its group
        // id, as set up in onCreateTrackMenu. An id of -1 is left to the base class.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Info for a track: storing the track and showing the progress dialog makes
            // onPrepareDialog start the fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play: the cache service downloads the item and then fires a
            // PendingIntent that plays it through AudioService, carrying the index, player type,
            // playlist id, manager prefix and, if present, the title.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps each PendingIntent distinct,
                        // since PendingIntents that differ only in extras would otherwise be
                        // treated as the same one.
                        int requestCode = IdGenerator.next();

                        Playlist audioPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68983_PlaylistManager.getPrefix());
                        if (title != null && title.isEmpty() == false) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }

                        // A second PendingIntent lets the play intent reload the saved playlist
                        // file through the playlist manager.
                        Intent loadIntent = Radio68983_PlaylistManager.createLoadIntent(this, "Radio68983_playlist.json");

                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested through a DOWNLOAD intent with autoplay on and the same
                            // play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            playStarted = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Clears a track's cache progress. When it is the current track of the service's list,
            // the player is released first; without a cache service and a current track, nothing
            // is cleared.
            case 18:
                // Stop if current, then remove the cached copy
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    boolean servicePlaylistIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (servicePlaylistIsPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        removed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        removed = true;
                    }

                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Download without playing: queued directly when the cache service is bound, otherwise
            // sent as a DOWNLOAD intent with autoplay off. Live streams and items that are not
            // downloadable are skipped.
            case 12:
                // Download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without one the entry does nothing.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play group ids start the same track.
            case 14:
            case 15:
                // Play
                playTrack(trackIndex);
                playStarted = true;
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds; other rows are ignored.
            case 16:
                // Pause
                if (audioService != null) {
                    boolean servicePlaylistIsPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (servicePlaylistIsPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null) {
                    boolean servicePlaylistIsPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (servicePlaylistIsPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Delete uses the bound cache service when there is one, and a DELETE intent
            // otherwise.
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Ringtone, notification and alarm entries share one chain: the write-settings
            // permission first, then storage permission, then setRingtoneFromItem. The group id
            // becomes the pending type passed along.
            case 1:
                // Set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                // Set as notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                // Set as alarm tone
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Shares the chosen row's description, falling back to listening_to with the app name
            // when the item yields no text; a missing item or playlist shows a toast instead.
            case 4:
                // Share
                Intent shareIntent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only entries that start playback are logged; every handled entry returns true.
        if (playStarted) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio68983");
        }

        return true;
    }

    /**
     * Records the request, then asks before sending the user to the system write-settings screen.
     * The positive button opens that screen, whose result returns through onActivityResult with
     * code 50; any other answer or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // Store discovered arguments for later use.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = trackIndex;

        // Show an explanation message for why permission is needed.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for the write settings permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri limits the settings screen to this application package.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // User declined the permission.
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Before API level 23 there is no separate write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(Radio68983.this) : true;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the pending ringtone type from ensureStoragePermission, so codes 1,
        // 2 and 3 map to ringtone, notification and alarm. The index comes from pendingItemIndex;
        // an empty result, meaning a cancelled request, does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes the
        // base class handles.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok_button, onClickListener)
                .setNegativeButton(R.string.cancel_button, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A white toolbar color leaves the controls' background unchanged; the text color is
        // applied in every case.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Applies the theme color to the music controls.
     *
     * @param themeColor the color to use, or {@link Color#WHITE} to take it from the toolbar theme
     */
    private void applyThemeColor(int themeColor) {
        // WHITE means the color should come from the toolbar theme. If no toolbar theme resolves,
        // toolbarTextColor keeps its previous value.
        if (themeColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Use automatic theme.
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                toolbarTextColor = themeColor;
            }
        }
        else {
            toolbarTextColor = themeColor;
        }

        // The tint starts as the text color and becomes the theme's accent when a toolbar theme
        // exists, with the text color passed as fallback.
        toolbarTint = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarTextColor);
        }

        // Play, pause and stop icons are recoloured with SRC_IN, which keeps each icon's shape and
        // replaces its colour; the title and time take the same colour as text.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second step of the ringtone chain. Already granted storage permission sets the tone at once
     * and clears the request; otherwise the request is stored and permission asked for, with the
     * type as request code so onRequestPermissionsResult knows which tone to set.
     */
    private void ensureStoragePermission(final int ringtoneType, final int itemIndex) {
        // Store discovered arguments for later use.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // Check if permission has been previously granted to save files.
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When the platform says a rationale is due, the user is asked first and the request
        // follows the positive button; otherwise it is made at once.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Explain why permission is necessary.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation message for why permission is needed.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Inside the dialog the stored pendingRingtoneType, not the argument,
                            // becomes the request code.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission directly.
                                ActivityCompat.requestPermissions(Radio68983.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declined the permission.
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // Ask for permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission previously granted.  Set the ringtone.
            switch (ringtoneType) {
                // Type 1 is ringtone, 2 notification and 3 alarm; any other value sets nothing.
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button needs both the caller's flag and this playlist being played: with
        // showPause true while the service plays another list, play stays visible and pause
        // hidden.
        boolean pauseVisible = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(pauseVisible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A web link adds
     * a space and its URI. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // An item without a title is described by its uri alone, with no remote check; with
        // neither title nor uri the result is empty, which callers replace with the app-name text.
        String title = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;

            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            // The parenthesis lists only the parts present, separated by commas; with no artist,
            // album or year, nothing is added.
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";

                if (hasArtist) {
                    title += item.artist;
                    if (hasAlbum) {
                        title += ", " + item.album;
                    }
                    if (hasYear) {
                        title += ", " + item.year;
                    }
                }
                else if (hasAlbum) {
                    // Without an artist: album "B" and year "1999" give "Song (B, 1999)".
                    title += item.album;
                    if (hasYear) {
                        title += ", " + item.year;
                    }
                }
                else if (hasYear) {
                    title += item.year;
                }

                title += ")";
            }

            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
            }
        }
        else if (item != null) {
            // Without a title, the URI is used. With neither, the result is empty.
            if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Decides whether service broadcasts and controls apply to this screen; false with no service
     * or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the chain moves on to the storage step; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only for a non-null uri that differs from the last failed one; a null uri counts as
     * bad, so no fetch is started for it.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && html.equals(lastBadHtml) == false;
    }

    /**
     * Builds the long-press menu with the row position as every item's id and the action as its
     * group id. A valid index is required; the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists; the fallback header appears
                // otherwise.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68983");
    }

    /**
     * Shows stream details from StreamInfoTask or the empty info. The work is posted to the
     * handler, so the progress dialog is removed and the info dialog shown on the main thread.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        Handler handler = this.handler;
        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackMetadata2 finalMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty info is recognised by identity with the shared instance from
                    // getEmptyStreamInfo, not by its contents.
                    if (finalMetadata == null || finalMetadata == TrackMetadata2.getEmptyStreamInfo()) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The song title goes two line separators below the station title; an
                        // empty song title leaves the station title alone.
                        String ls = System.getProperty("line.separator");
                        if (finalMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + ls + ls + finalMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                        }

                        // A status of zero reads offline and any other value online, followed by
                        // listener counts, peak, maximum and bitrate on separate lines.
                        int statusId = finalMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusId) + ls +
                                getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + ls +
                                getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + ls +
                                getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The event tells whether this uri was the last failed one when the info was
                    // shown.
                    String eventAction = isDifferentFromLastBad(finalItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", eventAction);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68983_activity_title);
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
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68983_activity_title);

        // The control bar is inflated from a ViewStub; NO_ID lets the inflated layout keep its own
        // id instead of taking the stub's. A null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // If no layout was found, hide the stub.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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

        // The layout is assumed to contain the recycler; a fixed size lets it skip full relayout
        // when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // this is a performance improvement.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no name resource has been chosen. The app default is used when share labels are
        // built.
        if (appNameResId == -1) {
            int defaultResId = AppInfo.getAppNameResId(this);
            appNameResId = defaultResId;
        }

        // True when recreation happens while track info was showing or still being fetched; it
        // decides the playlist age limit below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending track also counts as fetching, so onPrepareDialog can run the fetch
            // again for it.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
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

            // Restores the spinner request and menu flags, so onCreateOptionsMenu can show the
            // refresh item and spinner again.
            refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra of -1 or absent means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file, while a
        // fixed list is built from the resource arrays and shown at once.
        if (Radio68983_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68983_track_types, R.array.Radio68983_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normal starts accept a saved list up to one day old, since 86400000 ms is 24 ×
                // 60 × 60 × 1000; a recreation with track info in progress passes 0 instead.
                long maxAgeMillis = 0;

                if (showingTrackInfo == false && gettingTrackInfo == false) {
                    // Allow an age limit of one day.
                    maxAgeMillis = 86400000L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68983/radio_playlist_378077_396765_68983";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68983_track_files, R.array.Radio68983_track_titles,
                        R.array.Radio68983_track_descriptions, R.array.Radio68983_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // A manager that is busy delivers its result by broadcast later. Only a fresh start
            // recomputes the flags, since a recreation restored them, and a running expansion
            // shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68983_track_types, R.array.Radio68983_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio68983_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // WHITE makes applyThemeColor derive the control colours from the toolbar theme.
        applyThemeColor(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState; both
                // buttons and cancel clear showingTrackInfo so the dialog is not rebuilt after
                // recreation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and drops the dialog; with no task
                        // running, cancel leaves the fields unchanged.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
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
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not try to show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        // Dropping the reference makes later calls see no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved whenever the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a preference changed elsewhere takes effect.
        streamMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with its START action and player type 3 unless a binding
        // exists or is under way; the connection callback then syncs the playlist and the UI.
        if (serviceBound == false && serviceBinding == false) {
            // Reconnect to the service.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound holds whether the bind request was accepted, so onStop only unbinds a
            // binding that was made.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for all five audio broadcasts that AudioServiceReceiver handles.
        if (audioReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");

            statusIntentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
            }
        }

        // Registers for the ringtone service's result and error actions.
        if (ringtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");

            statusIntentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
            }
        }

        // Registers for the playlist manager's loaded, not-loaded, saved, expanded and error
        // actions.
        if (playlistReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.PLAYLIST_LOADED");

            statusIntentFilter.addAction("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.mivorio.dev396765.app378077.Radio68983.PlaylistManager.broadcast.ERROR");

            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
            }
        }

        // Controls are synced right away in case the service binding already existed.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop, unless the manager is already saving or expanding,
        // when the save is left to that operation.
        if (playlistExpandable && Radio68983_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a bind still in progress; both flags reset so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Cached views are dropped so they are looked up again on return.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the position loop and, while paused, the blink.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            if (blinkAnimator != null) {
                blinkAnimator.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Stopping the spinner also clears any pending spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
        // Does not call the super class.
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list: an EXPANDED status asks for a rebuild, and a SAVED status
        // reloads the saved file with the one-day age limit. Other statuses request nothing here.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio68983_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ageLimitMillis = 86400000L;
                loadPlaylist(ageLimitMillis);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress saves its track; onCreate treats the key's presence as a fetch
        // to resume.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read live from the dialog's scroll view, so the description reopens where
        // the user left it.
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
        // The spinner request, refresh flag and expandable flag are saved for onCreate to restore.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service; previous and next go to the
     * service when it plays this list, and otherwise move only the local list. Shuffle and repeat
     * toggle the modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play hands over the playlist and resumes at its current index, or 0 when there
                // is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68983");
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
                // When the service is elsewhere, previous and next move only the local list's
                // position and redraw the rows without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Shuffle flips between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so a stored
            // preference decides the starting point.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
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
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reuses a single Toast, so a rapid second message replaces the first instead of waiting in
     * line; null or empty messages are ignored.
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
}
