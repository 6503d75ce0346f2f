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
 * Serves as the click listener for the play, pause and stop buttons, and as the track list
 * adapter's click and context menu listener, so every user action on this screen comes back
 * through methods of this class.
 */
public class Radio69000 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share actions use it to name the
     * app when no track title can be built.
     */
    int appNameResId = -1;
    /**
     * Read by savePlaybackState for the first fully visible row, and by updateList to scroll back
     * to that saved row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Found lazily, and set back to null in onStop so the next lookup finds the current view; the
     * receivers and progressUpdater check it for null before use.
     */
    private SeekBar seekBar;
    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers;
     * LocalBroadcastManager delivers only within this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background color from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Each receiver field is null while unregistered: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing, and saved
     * across recreation. The Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread; loader callbacks post their dialog changes
     * through it so showDialog and removeDialog run there after the callback returns.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton stopInfoButton;
    private ImageButton pauseButton;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every path that sends a playback command
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * Null until the cache service connects; the cache menu actions then fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * The playlist this screen shows. It may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Set back to null in playTrack and onStop; updatePlaybackUi only rewrites the title while
     * this is null, so clearing it makes the next update read the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * When true, the first track is played once both the service and the list are ready; onCreate
     * sets it false and each consumer clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, in onServiceConnected or updateList, whichever runs with a service and playlist in
     * place.
     */
    private int autoPlayTrack = -1;
    /**
     * Remembers that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Chooses between loading through the playlist manager and building the playlist directly from
     * resources; also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private int initialRotation = -1;
    /**
     * Non-null only when the refresh action is shown; expanding its action view shows refresh
     * progress, collapsing it ends it.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private TextView timeCurrentView;
    /**
     * ARGB color: alpha 0xdf over white. Replaced in applyToolbarColor from the theme's accent
     * color once the theme can be resolved.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Color applied to the control icons and the title and time texts by applyToolbarColor.
     */
    private int themeTextColor = 0xdfffffff;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the info dialog is meant to be open; both its OK button and cancel set it false,
     * and it is saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Saved from the dialog's scroll view in onSaveInstanceState and applied again in
     * onPrepareDialog; set to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These fields are written by setTrackInfo and read by onPrepareDialog; they are saved across
     * recreation so the dialog can be refilled without loading again. An empty or null value hides
     * that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View infoDialogView;
    /**
     * Item whose info is being fetched; non-null only while the progress dialog is pending. It is
     * saved as a Parcelable so the fetch can be resumed after recreation.
     */
    AudioItem infoItem;
    /**
     * The running info loader; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once results arrive.
     */
    TrackInfoTask2 infoTask;
    /**
     * Holds a single stream URI whose status page request last failed; a failure on another stream
     * replaces it. Declared volatile so a write from a loader callback is visible to readers on
     * other threads.
     */
    volatile String lastBad7Html;
    /**
     * Set back to null when the cache service disconnects.
     */
    private TrackInfoTask cacheLoadTask;

    /**
     * One checker shared by all instances of this screen, asked about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when a bind has been asked for, before the connection arrives. It stops onStart and
     * playTrack from binding twice, and lets onStop unbind a request that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * The pending sound request code and track index carry a ringtone request across the
     * permission prompts and the settings screen; -1 means none. They are cleared on decline,
     * cancel or result.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * These flags gate both adding the matching context menu entry and acting on it; while false,
     * the entry is not added and a selection of that group is ignored.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the Share context menu entry; showShareAction gates the share action in the toolbar
     * menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69000_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent is reachable from this activity.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parents, read from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Applies the playlist manager's outcomes: a loaded or expanded playlist replaces this
     * screen's list, a missing one triggers an expand, and an expand error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded case: the saved playlist replaces the current one, with repeat reset to OFF
            // and shuffle taken from preferences, then it is synced with the service, drawn and
            // queued for saving.
            if ("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                // Computed before the playlist field is replaced, so it compares against the old
                // list: the service is handed the new one only if it had no playlist or was
                // holding an earlier version of this same list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                // Repeat is forced to OFF on every load; the stored REPEAT_MODE preference is not
                // read here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio69000_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before updateList makes the new list's current index match the
                    // service's track before the rows are drawn.
                    syncPlaylistWithService(playlist);
                    Radio69000.this.updateList();
                    // savePlaylist also registers this list as the manager's current playlist
                    // before queuing the save.
                    Radio69000.this.savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(Radio69000.this.playlist);
                        audioService.playerType = 3;
                    }
                    Radio69000.this.updatePlaybackUi();
                    // A fresh list doesn't restore the paused look, so the blinking time is
                    // started again when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: expand from resources instead, which also shows
                // refresh progress until EXPANDED or ERROR arrives.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded case: same replacement as for a load, but no save is queued here, since
                // the expand request asked the manager to save afterwards, and the play buttons
                // are not updated.
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio69000_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    Radio69000.this.updateList();
                    if (updateService) {
                        audioService.setPlaylist(Radio69000.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                Radio69000.this.stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException on any other name. A null status is ignored.
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expanding error needs a reaction, because only expanding shows
                    // refresh progress; load and save errors leave the screen unchanged.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio69000.this.stopRefreshProgress();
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
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Turns the audio service's local broadcasts into UI updates for the play and pause buttons,
     * the seek bar, the time text and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events about another playlist are dropped entirely, so a different screen's playback
            // never changes this one's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing counts as playing for the buttons, so pause shows at once, and
                    // position and time restart from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it currently shows the no_track placeholder,
                    // which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Update metadata from current AudioService
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the current time but makes it blink, and shows the play button.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // In case item durations were updated, but not track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text is updated from the same position extra,
                // which defaults to 0.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text shows the no_track placeholder. A non-empty text that
                // arrives while stopped is replaced by an empty title unless the current title is
                // the placeholder: for example, stopped with title "Station A" gives "", stopped
                // with title no_track shows the new text.
                String stationName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (stationName == null || stationName.length() == 0) {
                    stationName = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            stationName = "";
                        }
                    }
                }
                setTrackTitle(stationName);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
                // Not interested in this event when playing streams
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; an error without a message leaves
                // the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater = LayoutInflater.from(Radio69000.this);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent and kept in infoDialogView so onPrepareDialog can fill
                // it and onSaveInstanceState can read its scroll position.
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Radio69000.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps a recreated activity
                                // from showing the dialog again.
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
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog shown while a loader runs; onPrepareDialog starts
                // that loader.
                ProgressDialog progress = new ProgressDialog(Radio69000.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and discards the dialog so the next request
                        // builds a new one; if no loader is running, nothing is done.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            Radio69000.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog ids passed to showDialog and removeDialog; they select the branches of onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The info dialog is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section is only shown when it has content
                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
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

                // Album section follows the same rule: shown with its heading and line only when
                // the text is non-empty.
                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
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

                // Year section follows the same show-or-hide rule.
                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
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

                // This section shows the multi-line status block built in setTrackInfo; it is
                // empty, and hidden, for files and for streams without status.
                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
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

                // The description section is last; when it is shown, the saved scroll position is
                // applied too.
                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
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
                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // ScrollView clamps scrollTo to its content size, so a call before
                            // layout would land at 0; posting defers it until the content has been
                            // measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns here only after the description was filled and the scroll
                        // restore scheduled; the later return ends the method for every other
                        // case.
                        return;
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied into a final local so the callbacks still have the item after infoItem is
            // cleared.
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streams: query the server's 7.html status page unless it failed last time
                    if (isNotLastBad7Html(item.uri)) {
                        infoItem = item;
                        StreamInfoTask.LoadListener streamCallback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 metadata) {
                                // Streams give status metadata and no tags, so onTrackInfoReady
                                // gets metadata and a null tags argument.
                                onTrackInfoReady(item, metadata, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed status page: that URI is then skipped until another
                                // stream fails.
                                lastBad7Html = item.uri;
                            }
                        };
                        // The loader is given the stream URI, and kept in infoTask so cancelling
                        // the progress dialog can stop it.
                        StreamInfoTask task = new StreamInfoTask(streamCallback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // When the URI is the one that failed last, or is null, no request is made:
                    // the shared empty stream info is passed, which setTrackInfo recognises by
                    // identity, so the title shows alone and the status section is hidden.
                    onTrackInfoReady(item, TrackMetadata2.getEmptyStreamInfo(), null);
                    return;
                }
                infoItem = item;
                // Files supply tags instead of stream metadata, so this callback passes a null
                // metadata argument.
                MetadataCallback fileCallback = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        onTrackInfoReady(item, null, metadata);
                    }
                };
                // Assets are opened from the playlist folder: folder "music" and URI "a.mp3" give
                // "music/a.mp3"; a null or empty folder leaves "a.mp3".
                if (item.isAsset()) {
                    MetadataLoadTask task = new MetadataLoadTask(fileCallback);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which leads to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the dialog is still shown, with the item's own title and
                        // description and no tags.
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other file is read through the remote info loader using its URI.
                RemoteInfoTask task = new RemoteInfoTask(fileCallback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item, the progress dialog is removed in a posted task, after the current
            // showDialog call has finished preparing it.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            // Records the failed request in analytics.
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }


    /**
     * Clearing infoTask and infoItem first means a later cancel of the progress dialog finds no
     * task and does nothing. The dialog swap itself is posted to the handler's thread.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackMetadata2 metadata, final TrackMetadata tags) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio69000.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata, tags);
                    // Fresh info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio69000.this.showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's URI is the one that failed
                    // last.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNotLastBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    /**
     * Fills the info dialog fields. For example, title "Station" and song "Song" give "Station", a
     * blank line, then "Song". Artist, album and year come from a file's tags; they stay empty (their
     * sections hidden) for streams.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata, TrackMetadata tags) {
        String status;
        // Identity comparison with the shared empty instance: that instance means "no status", and
        // is treated like null.
        if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
            String separator = System.getProperty("line.separator");
            // With a song title, title "Station" and song "Song" give "Station", two separators,
            // "Song"; an empty song title leaves just "Station".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // A nonzero status reads as online. The status block has one line each for
            // online state, current and unique listeners, peak, maximum and bitrate.
            status = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        // An empty status hides the status section in onPrepareDialog.
        trackInfoShoutcast = status;
        // Null tags give empty strings, so the artist, album and year sections are hidden.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        // A null or empty description hides the description section.
        trackInfoDescription = item.description;
    }


    private boolean isNotLastBad7Html(String uri) {
        // A null URI counts as bad, so streams without a URI take the empty-info path without a
        // request.
        return uri != null && !uri.equals(lastBad7Html);
    }


    /**
     * Builds share text for an item. Title "Song" with album "A", artist "B" and year "1999" gives
     * "Song (A, B, 1999)"; with only a year, "Song (1999)". Remote items append a space and their
     * URI. With no title the URI alone is used. The result is wrapped in the listening_to string,
     * or is "" when nothing was found, so callers can pick their own fallback.
     */
    private String buildTrackTitle(AudioItem audioTitle) {
        String trackTitle = "";
        if (audioTitle != null) {
            String title = audioTitle.title;
            if (title != null && title.length() > 0) {
                String album = audioTitle.album;
                String artist = audioTitle.artist;
                String year = audioTitle.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only if at least one of album, artist or year is present;
                // each field after the first is joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                trackTitle = title;

                // Remote items also share their address
                if (audioTitle.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioTitle.uri;
                }
            } else {
                // Without a title, a non-empty URI stands in; no parentheses and no second copy of
                // the URI are added.
                String uri = audioTitle.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        trackTitle = audioTitle.uri;
                    }
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }


    private void requestSoundWithPermission(int requestCode, int trackIndex) {
        // Stored before any prompt, because the rationale dialog and onRequestPermissionsResult
        // read the request from these fields rather than from arguments.
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        // Storage write permission is needed before a sound can be set; three paths follow:
        // explain and then ask, ask directly, or act at once when already granted.
        if (ContextCompat.checkSelfPermission(Radio69000.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio69000.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound dialog type, so
                                // onRequestPermissionsResult knows which kind of sound to set.
                                ActivityCompat.requestPermissions(Radio69000.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio69000.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Dialog types are mapped to ringtone types because the values differ: the alarm group
            // is 3 while the alarm ringtone type is 4.
            switch (requestCode) {
                case SOUND_DIALOG_TYPE_RINGTONE:
                    setSoundFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case SOUND_DIALOG_TYPE_NOTIFICATION:
                    setSoundFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case SOUND_DIALOG_TYPE_ALARM:
                    setSoundFromItem(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct request is handled, as the permission paths clear them on
            // their own results.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }


    @Override
    public void onTrackClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        // Counts a play in analytics.
        Analytics.trackEvent("Radio", "Play", "Radio69000");
    }


    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioTitle = playlist.getItem(index);
            if (audioTitle != null) {
                menu.setHeaderTitle(audioTitle.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item keeps a generic header and gets no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone radio.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 means the item did not come from the track menu, so
        // it goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch(item.getGroupId()) {
                case MENU_PLAY:
                case MENU_PLAY_STREAM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69000");
                    break;
                // Stop and Pause act only when this index is the current track of the playlist the
                // service holds; otherwise nothing is sent.
                case MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playingThisTrack = true;
                        }
                        if (playingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Commands are sent by starting the service with its own action
                            // strings, so the service handles them through its start path.
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playingThisTrack = true;
                        }
                        if (playingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Unqueue resets the item's cached progress to 0; for the playing item it also
                // releases the player. The rows are redrawn only when something changed.
                case MENU_UNQUEUE:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Setting infoItem and then showing the progress dialog starts the loader, since
                // onPrepareDialog begins the fetch.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioTitle = playlist.getItem(index);
                        if (audioTitle != null) {
                            boolean isStream = audioTitle.type.isLiveStream();
                            infoItem = audioTitle;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_RINGTONE:
                    // Setting a sound first needs the write-settings permission;
                    // requestWriteSettings returns through onActivityResult with code 50, which
                    // then moves on to the storage permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundWithPermission(SOUND_DIALOG_TYPE_RINGTONE, index);
                        } else {
                            requestWriteSettings(SOUND_DIALOG_TYPE_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundWithPermission(SOUND_DIALOG_TYPE_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(SOUND_DIALOG_TYPE_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundWithPermission(SOUND_DIALOG_TYPE_ALARM, index);
                        } else {
                            requestWriteSettings(SOUND_DIALOG_TYPE_ALARM, index);
                        }
                    }
                    break;
                // Shares the item's text as text/plain, falling back to the app name when
                // buildTrackTitle yields nothing; a missing item or playlist shows a toast
                // instead.
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackTitle = buildTrackTitle(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(Radio69000.this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(Radio69000.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio69000.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            Radio69000.this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Only downloadable, non-stream items are cached. With the cache service bound the
                // download is queued directly; otherwise a DOWNLOAD intent starts the service with
                // autoplay off.
                case MENU_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {// Cache only non-stream items

                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent ("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, Radio69000.this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cache and play: a PLAY intent for this track is wrapped in a PendingIntent that
                // the cache service fires once the download completes.
                case MENU_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {// Cache only non-stream items
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator; PendingIntents with the same code and an equal
                                    // intent would be the same one.
                                    int requestCode = IdGenerator.next();
                                    Playlist playlist = Radio69000.this.playlist;
                                    String textForTts = audioItem.title;
                                    Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, Radio69000.this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio69000_PlaylistManager.getActionPrefix());

                                    if (textForTts != null && !textForTts.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", textForTts);
                                    }
                                    // The play intent carries a PendingIntent for a manager load
                                    // of this screen's playlist file.
                                    Intent loadIntent = Radio69000_PlaylistManager.createLoadIntent(Radio69000.this, "Radio69000_playlist.json");
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio69000.this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent callbackIntent = PendingIntent.getService(Radio69000.this, requestCode, intent, 0);
                                    if (callbackIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, callbackIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                            // Without a bound cache service, the download is
                                            // started through an intent with autoplay on and the
                                            // play callback attached.
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", callbackIntent);
                                            startService(downloadIntent);
                                        }
                                        // Analytics are recorded only after the download request
                                        // was made.
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Radio", "Play", "Radio69000");
                                    } else {
                                        Toast toast = Toast.makeText(Radio69000.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                        toast.show();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case MENU_UNCACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deleting the cached copy goes directly to the bound service, or through a DELETE
                // intent when not bound.
                case MENU_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent;
                                intent =
                                        new Intent ("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, Radio69000.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }


    private static String getEventName() {
        // Returns "radio_event": "Radio" lowercased plus the suffix.
        return "Radio".toLowerCase()
                +
                "_event";
    }


    /**
     * Looks up the time view on first use and skips the update when the layout has no such view.
     */
    private void setCurrentTimeText(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }


    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }


    private void stopBlinking() {
        // Also forces the time visible so a pause that ends mid-blink doesn't leave it hidden;
        // skipped when the view has not been found yet.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    private void resetProgress() {
        // Puts the seek bar and time text back to zero, finding the seek bar on first use.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    private void playTrack(int index) {
        // Moves the playlist's current index first, so the service starts at this track and the
        // rows show it as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (audioListAdapter != null) {
            item = (AudioItem) audioListAdapter.getItem(index);
        }
        // Nothing happens when the adapter has no item at this index or the service is not yet
        // bound to an object.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next updatePlaybackUi writes the service's now-playing text into
                // the title.
                trackTitleView = null;
                if (!audioServiceBound) {
                    bindRequested = true;
                    // If not yet bound, bind now with the same intent; onServiceConnected then
                    // refreshes the UI, so this call returns early.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                    return;
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }


    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. It writes the position and, while
        // playing, restarts the one-second progress loop.
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isActive = audioService.hasTrack();
            if (isActive) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none yet, shown as "0:00".
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing pending callbacks first keeps repeated calls from running
                        // several progress loops at once.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private void updatePlayPauseButtons(boolean playingThisPlaylist) {
        // Pause is shown only when the argument is true and the service holds this playlist: for
        // example, true while another playlist plays still shows the play button.
        boolean playing = false;
        if (playingThisPlaylist && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Needs mounted external storage and a non-stream item. The ringtone type is only sent when
     * hasPhoneService returns true, while notification and alarm sounds always go through.
     */
    private void setSoundFromItem(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                // An invalid index yields no item, which shows the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        android.widget.Toast.makeText(Radio69000.this, message, android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a phone radio; notification and alarm sounds are sent
                        // regardless.
                        if (hasPhoneService() || soundType != RINGTONE_TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio69000.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            android.widget.Toast.makeText(Radio69000.this, message, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    android.widget.Toast.makeText(Radio69000.this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(Radio69000.this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            android.widget.Toast.makeText(Radio69000.this, message, android.widget.Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Only the three ringtone type constants are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RINGTONE_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }


    private void setTrackTitle(String trackTitle) {
        // Recorded before the view lookup so the text is saved in instance state even when the
        // view is missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }


    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name, and an existing file at the
        // cached path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }


    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and services from a
         * background thread.
         */
        Radio69000 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService currentService = activity.audioService;
            if (list != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as readable, because checking a cached file only
                // needs read access.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean isCurrentPlayList = list.isSamePlaylist(currentService.getPlaylist());
                    // For another playlist an empty item is used, so no item of this list matches
                    // as current.
                    AudioItem currentAudioItem = isCurrentPlayList ? currentService.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A file marked downloaded loses that mark when storage is not
                                // readable or the cached file is gone.
                                if (cacheItem.cached) {
                                    if (!storageReadable || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!storageReadable || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed to the download queue again when
                                // downloads are allowed, but only downloadable non-streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlayList || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other service states
                            // leave it as it is.
                            if (isCurrentPlayList && isCurrentItem) {
                                AudioCacheService audioCache;
                                CacheItem.CacheState cacheState;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        audioCache = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCache = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCache.setItemStatus(fromUri, cacheState);
                                    changed = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are not touched.
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = list.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!storageReadable || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!storageReadable || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);

        }


        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


    }

    /**
     * Cancelled and cleared in onStop; a new one starts on each cache connection.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Updates position once per second: each run posts itself again after 1000 ms while the
     * service is playing, so the loop ends on the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar the loop is posted on it; otherwise on the time view.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder allBinder) {
            ServiceBinder binder = (ServiceBinder) allBinder;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // Update metadata from current AudioService
            updatePlaybackUi();
            // A connection to a service already paused on this playlist restores the blinking
            // time.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Reconciles playlists: an empty service gets this list; a service holding the same
            // playlist gives its own instance to this screen and the adapter, so both share one
            // current index and state.
            if (playlist != null && audioService != null) {
                // Restore Song Index from service
                Playlist instance = audioService.getPlaylist();
                if (instance == null || instance.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(instance)) {
                    playlist = instance;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(instance);
                    }
                }
                // A requested track wins over autoPlayFirst, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }

    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder allBinder) {
            ServiceBinder binder = (ServiceBinder) allBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Set the filenames for saving the list
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio69000_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio69000.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Set from bindService's return value in onStart and to true on connection; onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;

    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69000");
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the playlist's own index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio69000.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio69000.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns it off.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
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

    private Playlist.ShuffleMode getPlaylistMode() {
        // Order: the stored PLAYLIST_MODE preference, then the playlist's mode, then the
        // service's, then SEQUENTIAL. For example, with no preference and a playlist in SHUFFLE
        // the result is SHUFFLE. A stored name that is no constant makes valueOf throw.
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                // Use current playlist
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                // Get value from AudioService
                return audioService.getShuffleMode();
            }
            // Fall back to sequential
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The new mode goes to the service, to this playlist and to the REPEAT_MODE preference;
        // the toast shows only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences p = getAppPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously before the toast.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Both this screen's playlist and the service's instance are updated, since they may be
        // different objects.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist instance = null;
        if (audioService != null) {
            instance = audioService.getPlaylist();
        }
        if (instance != null) {
            instance.shuffleMode = mode;
        }
        SharedPreferences p = getAppPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queuing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private SharedPreferences getAppPreferences() {
        // A named preference file holding the shuffle and repeat modes, separate from the
        // activity's own preferences that store the list position.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is, plus the playlist's playback
        // state name and current index, in the activity's own preferences. Nothing is saved
        // without a layout manager.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null){
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private boolean isPlayingThisPlaylist() {
        // True only when there is a service object, a playlist, and the service's playlist is the
        // same one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // With no playlist in the service, the new list is simply handed over.
            if (current != null) {
                Playlist.prepare();
                // When the service's list no longer matches this screen's list, the new one is
                // taken only if it is the same playlist, and its current index is worked out from
                // the service.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's current index is kept if the item there is the one playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI: playing URI U at old index 3, found at index 5, makes 5 the
                    // new current index.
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
                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows show it correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Stored first, so onActivityResult can continue the same request after the settings
        // screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult recognises.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        Radio69000.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },  new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String messageStr, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener handles back and outside touches.
        new AlertDialog.Builder(this)
                .setMessage(messageStr)
                .setPositiveButton(R.string.ok_button, clickListener)
                .setNegativeButton(R.string.cancel_button, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved playlist file; the answer comes back as a LOADED,
        // NOT_LOADED or ERROR broadcast. maxAgeMillisecs of 1000 * 60 * 60 * 24 is 86,400,000 ms,
        // one day.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.action.LOAD", null, this, Radio69000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69000_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    private void refreshPlaylist() {
        // Builds an empty playlist with this screen's path, id and modes and makes it the
        // manager's current playlist, then asks the manager to expand it from the resource arrays
        // and save afterwards; the answer comes back as EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69000_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio69000.this);
        builder.path = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio69000_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69000_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69000_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69000_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69000_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69000_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress now, or once the menu exists.
        startRefreshProgress();
    }


    private void savePlaylist() {
        // Queue a save
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.action.SAVE", null, this, Radio69000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69000_playlist.json");
        Radio69000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateList() {
        // Creates the adapter on first use and later only swaps its playlist, then scrolls back to
        // the saved row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, Radio69000.this, Radio69000.this, playlist, R.layout.audio_list_row_radio69000));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int position = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay needs both a playlist and a service; without the service the requests stay set
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays only when the service is stopped, or paused on another
                // playlist, so playback already going on this list is not restarted; the request
                // is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing requested, return early; autoPlayFirst is already false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }


    private boolean canWriteSettings() {
        // From API 23 on writing system settings needs the user's grant; earlier versions are
        // treated as allowed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio69000.this);
        } else {
            return true;
        }
    }


    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)Radio69000.this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE means no phone
        // radio, which returns false.
        boolean answer = telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return answer;
    }


    private void applyToolbarColor(int textColor) {
        // White means: take the text color from the toolbar theme
        if (textColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Radio69000.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(Radio69000.this, toolbarTheme));
                themeTextColor = textColor;
            }
        } else {
            themeTextColor = textColor;
        }

        // Tint defaults to the text color and becomes the theme's accent color when the toolbar
        // theme resolves.
        tintColor = themeTextColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(Radio69000.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int backgroundColor = ThemeUtils.getThemeStyle(Radio69000.this, toolbarTheme);
            tintColor = ThemeUtils.getAccentColor(backgroundColor, themeTextColor);
        }

        // Apply icon colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(themeTextColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(themeTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private void stopRefreshProgress() {
        // Collapsing the action view ends the progress; the pending flag is cleared so
        // onCreateOptionsMenu won't start it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    private void startRefreshProgress() {
        // If the menu item doesn't exist yet, the request is remembered and replayed by
        // onCreateOptionsMenu.
        boolean needStart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        }
        startProgressWhenReady = needStart;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Radio69000.this);
        setToolbarTitle(R.string.Radio69000_activity_title);

        ViewStub contentStub = (ViewStub) findViewById(R.id.music_controls);
        if (contentStub != null) {
            contentStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout, so later
            // findViewById calls on their children work.
            contentStub.setInflatedId(ViewStub.NO_ID);
            View contentView = contentStub.inflate();
            if (contentView == null) {
                contentStub.setVisibility(View.GONE);
            }
        }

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
        if (stopInfoButton == null) {
            stopInfoButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopInfoButton != null) {
            stopInfoButton.setOnClickListener(this);
        }

        // The list uses a fixed size and a vertical linear layout; layoutManager is kept for
        // saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio69000.this);
        recyclerView.setLayoutManager(layoutManager);



        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }


        // True when the info dialog was showing or a fetch was pending (infoItem restored), so the
        // saved playlist is loaded without the one-day age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restore state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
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
            // The restored title goes back into the view, or into statusText at least.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }


        // Passed in extras
        Intent intent = getIntent();
        if (intent != null) {
            // Track to play automatically once the list and service are ready; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, this screen starts loading or builds its list; when it is
        // busy, its broadcast will deliver the playlist.
        if (!Radio69000_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is decided from the track type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio69000_track_types, R.array.Radio69000_track_files);

            if (playlistExpandable) {
                this.needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being restored
                this.loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // A non-expandable list is built straight from the four resource arrays and drawn
                // right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio69000.this);
                builder.path = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio69000_track_files, R.array.Radio69000_track_titles, R.array.Radio69000_track_descriptions, R.array.Radio69000_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                this.updateList();
            }
        } else {
            // The restored playlist will update the list
            if (savedInstanceState == null) {
                // Only a fresh start works out expandability here; a restore already read it from
                // saved state.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio69000_track_types, R.array.Radio69000_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Display the progress bar if needed
            if (Radio69000_PlaylistManager.isExpanding(Radio69000.this)) {
                this.startRefreshProgress();
            }
        }


        // Makes the volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad banner into the content ad layout.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation captured when the activity is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Apply the theme's text color until the toolbar swatch is ready
        applyToolbarColor(Color.WHITE);

    }

    @Override
    protected void onStart() {

        super.onStart();
        // The player type preference is read again each time the screen starts.
        podcastMode = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second start from binding again before the first connection
        // arrives.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound records whether binding succeeded; false means no unbind is needed in
            // onStop.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            // Filters include the default category so broadcasts sent with that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69000.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Needed on return from notification
        updatePlaybackUi();

    }


    @Override
    protected void onStop() {

        super.onStop();


        if (playlistExpandable) {
            if (!Radio69000_PlaylistManager.isSavingOrExpanding(Radio69000.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested, since a pending request also holds the
        // connection.
        if (audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // View references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            // Removing the callback ends the progress loop when it was posted on the time view.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        stopRefreshProgress();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Special handling for share option in action bar:
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            boolean hasShareItem = item != null;
            if (hasShareItem) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            MenuItem item2 = null;
            if (hasShareItem) {
                item2 = item;
                item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item2.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // Set a reference to the Refresh Action button (if it's showing)
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Context menu group ids; the track index travels as the item id.
     */
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_STREAM = 15;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_CACHE = 12;
    private static final int MENU_CACHE_AND_PLAY = 11;
    private static final int MENU_UNCACHE = 13;
    private static final int MENU_DELETE_CACHE = 19;
    private static final int MENU_UNQUEUE = 18;
    /**
     * The sound menu groups double as permission request codes, so onRequestPermissionsResult can
     * tell them apart.
     */
    private static final int SOUND_DIALOG_TYPE_RINGTONE = MENU_RINGTONE;
    private static final int SOUND_DIALOG_TYPE_NOTIFICATION = MENU_NOTIFICATION_SOUND;
    private static final int SOUND_DIALOG_TYPE_ALARM = MENU_ALARM_SOUND;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    /**
     * Ringtone type values sent to the ringtone service; the alarm type is 4, not its menu group
     * 3, so the two are mapped explicitly.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Path given to playlist builders for this screen's playlist.
     */
    private static final String PLAYLIST_ID = "Radio69000/radio_playlist_378077_396765_69000";


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled here go to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position before refreshing, so updateList can scroll back after
                // the new list arrives.
                savePlaybackState();
                this.refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69000");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items still pass on to the superclass after the mode is applied.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                // Repeat items need a playlist; without one they go to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Shows only a toast.
                android.widget.Toast.makeText(Radio69000.this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // Share text from the service's now-playing text when it has a track: "Station"
                // becomes listening_to("Station"), and a remote item appends a space and its URI.
                // The no_track placeholder counts as empty.
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    } else {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }

                    // Include stream URI if playing
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item2.uri;

                    }
                } else {
                    // Without an active track, the playlist's current item gives the text, if an
                    // index is set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Playlist is loaded, but the song hasn't started playing
                        trackTitle = buildTrackTitle(playlist.getCurrentItem());
                    }
                }
                // When no text could be built, the app name is shared instead.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(Radio69000.this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;

        }
        if (handled) {
            return true;
        } else {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            } else {
                return false;
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && infoDialogView != null) {
            // Save scroll position before converting to serialized state
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SOUND_DIALOG_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case SOUND_DIALOG_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case SOUND_DIALOG_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The ad helper is reset on return for expandable playlists.
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio69000_PlaylistManager.readStatus(Radio69000.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Must refresh list since it was modified in the service
                this.refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload saved file automatically
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
