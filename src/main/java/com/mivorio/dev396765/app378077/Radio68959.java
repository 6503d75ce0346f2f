/*
 * Runs a radio screen that lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, which it mostly drives by sending it start-service intents. The playlist is built
 * straight from resource arrays, or it is loaded and expanded in the background by
 * Radio68959_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. The playlist and audioService fields are the shared state. When the
 * service already holds an equivalent playlist, the activity adopts the service's instance, so
 * both see one current index and one playback state. onStart binds the playback and cache services
 * and registers three receivers, and onStop undoes each of these, so the two must stay paired. A
 * per-track context menu offers track info dialogs, ringtone settings (a write-settings grant and
 * then a storage grant), sharing and downloads, and CacheSyncTask keeps the cache service's
 * per-item states in line with the files on disk and with what is playing.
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
 * Serves as the click listener for its own control buttons and as the track click and track menu
 * listener for AudioListAdapter, so list rows and buttons both land in this class.
 */
public class Radio68959 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.TrackClickListener,
		AudioListAdapter.TrackMenuListener
{

	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Holds the last toolbar swatch that was not -1; onToolbarSwatchReady also paints the bottom
	 * bar with it.
	 */
	private int swatchColor;
	/**
	 * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
	 * in the instance state and compared with the no_track string before the title is blanked.
	 */
	private String statusText;

    // Service Info
    private AudioService audioService;

    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the return value of bindService in onStart, not from onServiceConnected, so
     * onStop unbinds even when the connection callback never arrived.
     */
    private boolean cacheServiceBound;
	/**
	 * Stays null until cacheConnection connects. The download, delete and queue paths fall back to
	 * sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it, so the receivers see
     * only broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * Track info dialog controls
	 */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the scroll view
     * and onPrepareDialog reapplies it; it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the data behind dialog 2. They are saved and restored with the
     * instance state, so the dialog can be refilled after the activity is recreated, and an empty
     * or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status text built by setStreamTrackInfo; it is empty for items
     * that are not live streams.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info
    AudioItem gettingTrackInfoItem;
	/**
	 * The metadata task in flight, if any. It is cleared when a result arrives, and cancelled when
	 * the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * Holds the URL of the last stream whose info request failed with an HTTP or bad HTML error,
	 * so isNewTrackInfoHtml can skip asking that stream again. Volatile, so a value written on one
	 * thread is seen by the others.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than being built directly;
	 * this decides whether onStop saves it and onRestart reloads it.
	 */
	private boolean playlistIsExpandable;
    /**
     * When true, the first track starts once both the service and the playlist are ready;
     * onServiceConnected and setupPlaylistView each clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the refresh action is shown; expanding and collapsing its action view shows
     * and hides the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the options menu existed;
     * onCreateOptionsMenu replays it. It is also saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
	/**
	 * True while the info dialog is showing. It is saved so the dialog can be rebuilt, and it
	 * makes onCreate ask for a playlist load with a max age of 0.
	 */
	boolean showingTrackInfo;
    /**
     * May be replaced by the service's own instance in onServiceConnected, or by the manager's
     * loaded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private TrackInfoTask cacheObserver;
	/**
	 * Looked up lazily in resetProgress and forgotten in onStop; progressUpdater updates it only
	 * when it is non-null.
	 */
	private SeekBar seekBar;
	/**
	 * Found lazily by setCurrentTimeText. It is also what the blink timer toggles and where
	 * progressUpdater is posted when there is no seek bar.
	 */
	private TextView timeCurrentView;
    /**
     * TextView that displays the track title or status text.
     */
    private TextView trackTitleView;
	/**
	 * ImageButton that plays current track.
	 */
    private ImageButton playButton;
	/**
	 * ImageButton that pauses current track.
	 */
    private ImageButton pauseButton;
	/**
	 * ImageButton that stops current track.
	 */
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate resolves it; it names the app in the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Holds 1 for ringtone, 2 for notification, 3 for alarm and -1 for none. Together with
     * pendingItemIndex it carries a request across the write-settings screen and the permission
     * dialog, and the two are always reset together.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; it is separate from the int playerType that is set
     * to 3 on the service.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a quick series of messages replaces the text instead of
     * queuing toasts.
     */
    private Toast toast = null;
	/**
	 * ARGB white with alpha 0xDF; it stays the tint of the controls until a theme or swatch color
	 * replaces it.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService is called and serviceBound once the connection
     * arrives. onStart and playTrack check them so they do not bind twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both adding the context menu entries and handling them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuShown = true;
    /**
     * Tells the next blink tick which visibility to apply; it flips on every tick.
     */
    private boolean textBlinkState = false;
    /**
     * Created while the activity is constructed, so the runnables posted through it run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();
	/**
	 * Set once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Destination track index from explicitly launched activity.
	 */
	private int autoPlayTrack = -1;

    /**
     * Updates {@link #audioService}, which is our actual audio service
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        //Called after binding
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service rather than the service itself; the
            // null checks below cover the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBinding stays set here; onStop clears both flags when it unbinds.
            serviceBound = true;
            //Update GUI
            refreshPlaybackUi();

            // onStop stops the blinking, so a track that is still paused gets it back once the
            // service reconnects.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: a service with a non-empty list keeps it and only
            // shares it when it matches ours, while an empty or missing service list is replaced
            // with ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is a different list is left alone, so another
                // screen's playback is not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match the activity takes the service's object, so index and state
                    // changes made by the service show up here directly, and the adapter is
                    // rebound to that same object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        //Same playlist as the service's, use the service's copy
                        playlist = servicePlaylist;
                        // Player type 3 and autoplay off go together every time this activity
                        // hands the service a playlist.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it takes this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                //Auto-start play if autoplay was set
                if (autoPlayTrack >= 0) {
                    // A track index from the launching intent wins over autoPlayPending. Both are
                    // cleared, so the autoplay happens only once even if the service reconnects
                    // later.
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. On each connection it loads the cache data and starts a fresh
     * CacheSyncTask over the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The service is pointed at its data file before it is asked to load this activity's
            // cache file, and the sync task starts only after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68959_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity field must be set before execute, because doInBackground reads the
            // playlist and services through it.
            cacheSyncTask.activity = Radio68959.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheObserver is dropped together with the binding flag.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Blinks the current time while playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick does nothing until the time view has been found.
            if (timeCurrentView != null) {
                // Alternates between visible and invisible, so the text flashes while paused;
                // stopBlinking forces it back to visible.
                timeCurrentView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Updates the seek bar and current time once per second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the service is bound. A position of -1 means the service has no
            // position, and the text then shows 0:00.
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
                    // Reposts itself one second later only while playing, so the loop ends by
                    // itself when playback stops or pauses; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio68959.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Same update without a seek bar, with the repost going through the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio68959.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: title with artist, album and year, followed by its location
     */
    private String describeItem(AudioItem item) {
        // Returns an empty string rather than the bare listening_to text, so callers can fall back
        // to the app name.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised details are added only when at least one of artist, album or
                // year is present; otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // Example: title Song, artist A, no album and year 1999 give Song (A, 1999).
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their URI after a space, so the shared text also says where to
                // listen; local items share only the title text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item without a title is described by its URI alone, without any details.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Wraps the text in the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request first, because the rationale dialog callbacks and
     * onRequestPermissionsResult read it later. The request type doubles as the permission request
     * code, so onRequestPermissionsResult switches on 1, 2 or 3.
     */
    private void requestStoragePermissionAndSet(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        // This branch runs while the permission is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after the user confirms the
            // dialog, and it reuses the stored pendingRequestType.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68959.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            // The negative button shares this listener, so any other button clears
                            // the pending request.
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without pressing a button also drops the request.
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set until onRequestPermissionsResult reads and clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // The permission is already granted, so the ringtone is set at once and the pending
        // request is cleared.
        switch (requestType) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis through as
     * the allowed age; callers pass 86400000 (one day) or 0. The answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.action.LOAD", null, this,
                Radio68959_PlaylistManager.class);
        // The same file name is used by savePlaylist and refreshPlaylist, so all three work on one
        // stored playlist.
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68959_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the stream metadata that was retrieved for an item
     */
    private void onStreamInfoReady(final AudioItem item, final TrackMetadata2 metadata) {
        //No longer retrieving metadata
        trackInfoTask = null;
        // Clearing these first marks the fetch as finished, so onSaveInstanceState stops saving
        // the item as still being fetched.
        gettingTrackInfoItem = null;
        // The dialog work is posted to the handler, so it runs on the handler's thread whichever
        // thread delivered the metadata.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before showing the info dialog, so the next
                    // showDialog(3) builds a fresh progress dialog.
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label tells whether this stream's URL is still unmarked or is
                    // the last one that failed.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects, then stores it under PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getPlaylistMode read already sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its own setter and the activity's playlist directly.
     * Loaded playlists are reset to OFF in PlaylistManagerReceiver whatever is stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the track info dialog data from an item and its stream metadata
     */
    private void setStreamTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        // Fills the dialog 2 fields for a live stream. The empty-info check compares identity, so
        // only the exact instance returned by getEmptyStreamInfo counts as no metadata.
        String info;
        if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is put below the item title after a blank line; otherwise the
            // item title stands alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline status (any non-zero status counts as online),
            // current and unique listeners, peak listeners, max listeners and bitrate.
            info = new StringBuilder()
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
            // Without metadata only the title is known, and the empty shoutcast text hides that
            // section.
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Artist, album and year are blanked so values from an earlier item do not appear for a
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers dismissal by back or outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button while this playlist plays, the play button otherwise
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while the service holds this playlist;
        // otherwise the play button shows, so exactly one of the two is visible whenever both
        // exist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false while the cache service is unbound or the name is empty; otherwise it checks
     * that the file at the cache path exists. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Returns false for a null URI and true for any URI other than the last one that failed.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastBadTrackInfoHtml);
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package. It is
     * opened with request code 50, which onActivityResult uses to continue with the storage
     * permission step.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track where possible
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded list to the service and tries to keep the service on the same
        // track. Nothing happens without a bound service and a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the activity's list, the new list is
                // adopted only if it is the same playlist as the service's; any other list leaves
                // the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //Save current track index before replacing service's playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if its item is the one the
                    // service reports as current. Otherwise the current item is looked up in the
                    // new list, first as an item and then by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            //Find index of this item in the playlist
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                //Item not in playlist, try looking up by uri
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // as it is. The new list also takes the service's playback state before it
                    // replaces the service's playlist.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                //Preserves playing state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new list whenever the early return above was not taken,
            // including when it had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then re-texted for each message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the playback controls; -1 takes the color from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // A color of -1 means the color is taken from the toolbar theme's primary color; if that
        // attribute resolves to 0 the previous activeColor stays.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        // The secondary color starts as the active color and is replaced by the theme's accent
        // when a toolbar theme resolves.
        secondaryColor = activeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), activeColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colors with the active color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and that a ringtone is only set on a
     * device with a phone. SetRingtoneService then does the work and reports to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone only the ringtone type is refused; notification and alarm
                    // sounds still go ahead.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // Passes the item, the playlist folder and the ringtone type, so the service
                    // can find the track file.
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use; onStop does not forget this view, so it stays cached.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The current index is set on the activity's playlist even when nothing ends up playing.
     * Playback starts only when the adapter has an item at that position and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // startService with TRACK_INDEX starts playback and keeps the service running beyond
            // the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the title view makes refreshPlaybackUi look it up again and set the
            // service's now-playing text.
            trackTitleView = null;
            // When the service is not bound yet, binding follows, and onServiceConnected refreshes
            // the controls once the binding arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is kept even when no title view exists, so the text can be saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in the ringtone error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        // Valid types are the three RingtoneManager types. Request type 3 is not one, and would throw
        // here.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private static String getEventName() {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. Before
     * the request it stores a seed playlist in the manager holding only path, source, modes and
     * id. The result comes back as PLAYLIST_EXPANDED, which also stops the refresh animation.
     */
    private void refreshPlaylist() {
        // Built with the application context, so the request does not refer to this activity
        // instance.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68959_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68959/radio_playlist_378077_396765_68959";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The seed list goes through a static slot on the manager rather than through the intent.
        Radio68959_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68959_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68959_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68959_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68959_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68959_playlist.json");
        // Asks the manager to save the expanded list as well, so PlaylistManagerReceiver does not
        // save again after an expansion.
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Does nothing before onCreate has found the list view.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, which keeps the scroll
        // position and row views.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68959));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the list position that savePlaybackState stored under listIndex in the
        // activity's own preferences; the default is the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist;
            // && binds tighter than ||, so a paused service on this playlist is left paused.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The launch index is dropped even when the service was busy, so it is never
                // applied later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity's own getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name must match a ShuffleMode constant, or valueOf throws
        // IllegalArgumentException.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // Without a stored mode the playlist's mode wins, then the service's, and SEQUENTIAL is
        // the last resort.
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
     * Stores the first fully visible row under listIndex, along with the playlist's state and
     * current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, and it is
            // stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blinking and keeps the current time visible
     */
    private void stopBlinking() {
        // Leaves the text visible, since a blink may have stopped on the invisible phase.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // From API level 23 writing system settings needs a separate user grant; earlier versions
        // grant it with the manifest.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as
        // phone-less.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh progress, or remembers to start it once the menu item exists
     */
    private void startRefreshAnimation() {
        // Expands the refresh action view when the menu item exists; otherwise it sets
        // progressWhenReady so onCreateOptionsMenu starts the animation later.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Puts the seek bar, found lazily, and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always clears the pending flag, even with no menu item, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist; otherwise the controls keep what they show.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set from the service only when no title view is cached, which is
                // why playTrack and onStop forget the view.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback before posting keeps two progress loops from running
                    // at once.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static slot and asks it to save to the shared
     * JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.action.SAVE", null, this,
                Radio68959_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68959_playlist.json");
        Radio68959_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink timer runs until stopBlinking is called.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * A negative position means the row has no adapter position and is ignored.
     */
    @Override
	public final void onTrackClick(int position) {
        //Check if valid position
        if (position < 0) {
            return;
        }

        //Play the track that was clicked
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        // Tracks every play started from a list row.
        Analytics.trackEvent("Radio", "Play", "Radio68959");
	}

    /**
     * Each entry's group id encodes the action and its item id encodes the track position;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
     * alarm and 4 share.
     */
    @Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		//Check whether playlist is set with a valid item
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
            if (item != null) {
                //Set track title as menu header
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an item that exists; a null item gets a generic
                // header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                //Empty or bad item, set generic title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhone()) {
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

    @Override
	protected String getActivityTitleForAnalytics() {
		// The same string titles the toolbar in onCreate.
		return getString(R.string.Radio68959_activity_title);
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
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static checker decides whether the parent screen can be reached, using the
		// "material" parent name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Request code 50 comes from requestWriteSettingsPermission; the system screen's result code
     * is not used, only the current grant.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Returning from the write settings screen
        if (requestCode == 50) {
            // With the grant in place the stored request continues to the storage permission step;
            // otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Play, pause and stop need a bound service, and pressing them unbound does nothing. Previous
     * and next also work unbound by moving the selection within the local list.
     */
    @Override
	public void onClick(View buttonClicked) {
		if (buttonClicked == null) {
			return;
		}

        final int id = buttonClicked.getId();
		//Play
		if (id == R.id.play) {
            // Play first hands the activity's playlist to the service and then starts the current
            // index; with no playlist it starts index 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68959");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop only send the matching service action; the UI updates when the
                // STATE_CHANGED broadcast comes back.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, the service moves to the previous track;
            // otherwise only the local selection moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            //Navigate Playlist
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            //Navigate Playlist
            if (playlist != null) {
                // Advancing with the MANUAL reason mirrors a user skip on the local list.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE based on the stored mode, so a mode set from
            // another screen counts too.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position; -1 means the menu did not come from
		// onCreateTrackMenu.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			//context menu not for playlist
			return super.onContextItemSelected(item);
		}

        final int groupId = item.getGroupId();
        // Track info shows progress dialog 3, and onPrepareDialog then starts the fetch for
        // gettingTrackInfoItem.
        if (groupId == 6) {
            //Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(trackIndex);
                if (selected != null) {
                    selected.type.isLiveStream();
                    gettingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

		// Groups 1 to 3 follow one chain: the write-settings grant first, then
		// requestStoragePermissionAndSet, which checks the storage grant and sets the sound.
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, trackIndex);
                    return true;
                }
                requestWriteSettingsPermission(1, trackIndex);
                return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, trackIndex);
                    return true;
                }
                requestWriteSettingsPermission(2, trackIndex);
                return true;
			}
			break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, trackIndex);
                    return true;
                }
                requestWriteSettingsPermission(3, trackIndex);
                return true;
            }
            break;
		case 4:
			if (shareEnabled) {
				// Share builds a plain text send intent from describeItem, falling back to the app
				// name when the item gives no text.
				Intent intent = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(trackIndex);
					if (selected != null) {
						String description = describeItem(selected);
						String text = description.length() == 0
								? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
								: description;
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
					return true;
				}
			}
			break;
        // Downloads the track and plays it when done. The play request is wrapped in a
        // PendingIntent that is handed to the cache service, together with a second PendingIntent
        // that reloads the playlist.
        case 11:
            //Download and play when done
            if (playlist != null) {
                AudioItem selected = playlist.getItem(trackIndex);
                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // A fresh request code per PendingIntent matters, because PendingIntents that
                    // differ only in extras are otherwise treated as the same one and reused.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio68959_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio68959_PlaylistManager.createLoadIntent(this, "Radio68959_playlist.json");
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // A null PendingIntent ends the action with an error toast, before any
                    // download starts.
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service takes the download directly; otherwise a DOWNLOAD
                    // intent with the autoplay extras starts the service.
                    if (audioCacheService != null) {
                        audioCacheService.download(selected.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68959");
                    return true;
                }
            }
            break;
        case 12:
            //Download only
            if (playlist != null) {
                AudioItem selected = playlist.getItem(trackIndex);
                // Download only is offered for downloadable items that are not live streams; a
                // bound cache service queues it directly.
                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(selected.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        case 13:
            //Cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem selected = playlist.getItem(trackIndex);
                if (selected != null) {
                    audioCacheService.cancelDownload(selected.uri);
                    return true;
                }
            }
            break;
        case 14:
        case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio68959");
            return true;
        // Pause and stop act only when the service holds this playlist and the chosen track is its
        // current one.
        case 16:
            //Pause
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 17:
            //Stop
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 18:
            //Reset the saved position
            if (audioService != null && playlist != null) {
                boolean updated = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.releasePlayer();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    updated = true;
                }
                // The list is redrawn so rows show the cleared progress.
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19:
            //Delete the downloaded file
            if (playlist != null) {
                AudioItem selected = playlist.getItem(trackIndex);
                if (selected != null) {
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // does it.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(selected.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                    startService(intent);
                    return true;
                }
            }
            break;
		// Unknown groups go to the superclass; a known group whose conditions fail still breaks to
		// the final return and counts as handled.
		default:
			//Didn't handle, pass it up for possible override
			return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * Sets up the views, restores the dialog and refresh state, then either builds the playlist at
     * once or asks the manager for it. The services and receivers come later, in onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68959_activity_title);

        // The bottom bar is a ViewStub filled with the radio controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            //Set layout to the radio controls
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps its own layout id instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden, so no empty space stays behind.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as click listener here.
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

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		//Get saved state
		boolean restoringTrackInfo;
		// A track info fetch still in progress also counts as restoring track info, which decides
		// the load age below.
		if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			//Restore dialog data
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			// The dialog data is restored before any dialog is shown again.
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status text is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			//Restore progress action setting
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Both flags are restored here, and the manager branch below keeps them instead of
			// recomputing them.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		//Get parameters passed from intent
		Intent intent = getIntent();
		if (intent != null) {
			// The launching intent can name a track to start; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayPending = false;

        // Load or rebuild playlist
		if (!Radio68959_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the playlist is expandable is decided from the track type and file resource
			// arrays.
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio68959_track_types,
					R.array.Radio68959_track_files);
			if (playlistIsExpandable) {
				// An expandable list is loaded in the background with a one-day max age, or with 0
				// while track info is being restored.
				needRefreshAction = true;
				//Load playlist in the background, keep any saved copy while restoring track info
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				//Create playlist from fixed track list
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A fixed playlist is built directly from the four resource arrays, so no
				// broadcast will come and the view is set up here.
				builder.path = "Radio68959/radio_playlist_378077_396765_68959";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68959_track_files,
						R.array.Radio68959_track_titles,
						R.array.Radio68959_track_descriptions,
						R.array.Radio68959_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				setupPlaylistView();
			}
		} else {
			// The manager is already busy, and its broadcast will deliver the playlist. Only a
			// fresh start recomputes the flags, since a restored state already has them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio68959_track_types,
						R.array.Radio68959_track_files);
			}
			// An expansion still running shows the refresh animation.
			if (Radio68959_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        //Colors
        applyThemeColors(-1);
    }

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
        case 2:
            //Track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // show the dialog again.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        case 3:
            {
                //Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                // The progress dialog stays until a result removes it or the user cancels it.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, interrupting its thread if it is running,
                        // and removes the dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        default:
            return super.onCreateDialog(dialogId);
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		//Set share button
		if (shareMenuShown) {
			// Forces the share item into the toolbar with its own icon.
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

		// The refresh item is kept only when the playlist can be refreshed; its reference is
		// stored for the animation helpers.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			//Start animating icon if event was called before menu setup
			if (progressWhenReady) {
				// Starts an animation that was requested before the menu existed.
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the same content layout as onCreate.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		//If the task is running, cancel and forget about it
		if (trackInfoTask != null) {
			// cancel(true) also interrupts the task's worker thread if it is running.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
        // The reference is dropped here; the binding itself was already released in onStop.
        audioService = null;
		super.onDestroy();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				{
					// The list position is saved before the playlist is rebuilt, so
					// setupPlaylistView can restore it afterwards.
					savePlaybackState();
					refreshPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
                    // Two refresh events are sent, one labelled with this screen and one without a
                    // label.
                    Analytics.trackEvent("Radio", "Refresh", "Radio68959");
                    Analytics.trackEvent("Radio", "Refresh", null);
					handled = true;
					break;
				}
			case R.id.repeat_mode_all:
				// The repeat entries count as handled only when a playlist exists; otherwise they
				// go to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
                {
                    String text = "";
                    // While the service has a track, the service's now-playing text is shared,
                    // unless it is empty or the no_track placeholder, followed by the URI of a
                    // remote current item.
                    if (audioService != null && audioService.hasTrack()) {
                        //Playing or paused, get stream or track info
                        String track = audioService.getNowPlayingText();
                        if (track != null && track.length() > 0
                                && !track.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, track);
                        }

                        //Append current track location
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Only remote items add their URI, after a space when there is text
                        // already.
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        //Not playing or paused, get description of current track
                        text = describeItem(playlist.getCurrentItem());
                    }

                    //If no text, at least grab application information
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                            : text;

                    // With no text from the service or the current item, the fallback names the
                    // app.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
			case R.id.shuffle_mode_off:
				// The shuffle entries change the mode and still report unhandled, so the
				// superclass also sees the selection.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				// Stop sends the service's stop action and counts as handled even while unbound.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			//Didn't handle menu, pass it up for possible override
			if (super.onOptionsItemSelected(item)) {
				// Returns the superclass's answer for unhandled items.
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved every time the screen loses focus.
		savePlaybackState();
        // Marks that no instance is being retained any more.
        retainingInstance = false;
	}

    @Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// Dialog 2 is filled from the saved fields. Each of the five sections shows its heading,
		// divider and text only when its text is non-empty.
		if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    //Artist
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    //Album
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    //Year
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    //Shoutcast track info
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    //Description
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            //Restore the previous scroll position
                            final ScrollView scrollview =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling earlier would have no content height to scroll within.
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // Returns after scheduling the scroll; the description is the last
                            // section.
                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
            }
		} else if (dialogId == 3) {
            // Dialog 3 starts the fetch for gettingTrackInfoItem. Live streams use StreamInfoTask,
            // assets use MetadataLoadTask and other items use RemoteInfoTask.
            final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
                    // A stream whose URL is the last one that failed skips the network and shows
                    // the empty stream info at once.
                    if (isNewTrackInfoHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 metadata) {
                                onStreamInfoReady(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only HTTP and bad HTML errors mark the URL, so other errors
                                    // allow a retry on the next request.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadTrackInfoHtml = url;
                                    }
                                }
                            });
                        trackInfoTask = streamTask;
                        // The task is stored before it runs, so cancel and onDestroy can stop it.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    //This stream already returned bad metadata
                    onStreamInfoReady(item, TrackMetadata2.getEmptyStreamInfo());
                    return;
				}
				gettingTrackInfoItem = item;
                // The shared callback for asset and remote metadata. A null metadata leaves
                // artist, album and year empty, which hides those sections.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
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
                if (item.isAsset()) {
                    //Read the metadata from the bundled asset
                    MetadataLoadTask assetTask = new MetadataLoadTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset name, so folder music and URI
                        // a.mp3 give music/a.mp3; a missing or empty folder leaves the URI as it
                        // is.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        // On failure the dialog still opens, showing only the title and
                        // description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    //Show what is known about the item
                                    removeDialog(3);
                                    setStreamTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                //Read the metadata from the remote file
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
			}
            // Without an item there is nothing to fetch, so the progress dialog is removed and an
            // error event is sent.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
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
     * The request codes are the request types used in requestStoragePermissionAndSet. A refused or
     * empty result does nothing, and the pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code is the request type from requestStoragePermissionAndSet; type 3
                // (alarm) maps to RingtoneManager.TYPE_ALARM.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The item index comes from the pending field stored before the permission
                    // dialog.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        //Clear pending actions
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart.
        if (playlistIsExpandable) {
            AdHelper.reset();
            // An EXPANDED status starts a rebuild and a SAVED status a load with a one-day max
            // age; other statuses leave the list as it is.
            PlaylistStatus status = Radio68959_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set just before the superclass supplies the object to retain across the configuration
		// change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while its info is being fetched, so onCreate knows a fetch was
		// interrupted.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		// The key names here must match the ones read in onCreate.
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		//Save dialog data
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog, and only while it is showing.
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
		//Save progress state
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		// The refresh flags are saved so onCreate can skip recomputing them while the manager is
		// busy.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		//Save status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type preference each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

        //Initialize services
        if (!serviceBound && !serviceBinding) {
            // Marks the binding as in progress before bindService, so playTrack does not bind a
            // second time. The START action and player type 3 go with the bind intent.
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // The return value says whether binding started, and onStop uses it to decide on
            // unbinding.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //Initialize receivers
        if (audioServiceReceiver == null) {
            // The playback receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // The ringtone receiver listens for the result and error actions of
            // SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist receiver listens for the manager's loaded, not loaded, saved, expanded
            // and error actions.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On the first start audioService is still null and this does nothing; on later starts it
        // updates the controls from the service.
        refreshPlaybackUi();
    }

	@Override
	protected void onStop() {
		super.onStop();

		//Save the playlist unless the playlist manager is already busy with it
		if (playlistIsExpandable && !Radio68959_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved on every stop, unless the manager is already saving or
			// expanding it.
			savePlaylist();
		}

        // The sync task is cancelled because the cache binding is released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		//Unbind from Audio service
		if (serviceBound || serviceBinding) {
			// Unbinds when bound or still binding, so a bind still in progress is released as
			// well.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			// Releases the cache service under the flag set from bindService's return value.
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

        // Unregister receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and its field nulled, so onStart registers a fresh
            // one.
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

        // The views are forgotten so they are looked up again later, and the progress loop posted
        // on the time view is removed.
        trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// onServiceConnected starts the blinking again for a paused track.
		stopBlinking();

		//Make sure the progress is stopped
		stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        //Pass the swatch color to the bottom bar
        if (swatch != -1) {
            // A swatch of -1 leaves the bottom bar's background unchanged.
            swatchColor = swatch;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(swatchColor);
            }
        }

        // textColor may be -1, which makes applyThemeColors fall back to the theme.
        applyThemeColors(textColor);
    }

    @Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
        // The layout must provide the ids this class looks up: the music_controls stub, recycler,
        // the control buttons, the time and title views, the seek bar and the ad layout.
        setContentView(R.layout.audio_main);
    }

/**
 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
 * Applies the manager's results: a loaded or expanded list replaces the activity's playlist, a
 * missing saved list triggers a rebuild, and errors stop the refresh animation.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether to sync the service is decided before playlist is replaced, since afterwards
            // the comparison would be against the new list.
            if ("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //Sync the service afterwards if it has no playlist or already plays this one
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always starts with repeat OFF and takes the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the loaded list over through its static slot.
                Playlist list = Radio68959_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before setupPlaylistView runs, because
                    // setupPlaylistView may autoplay; the list is then saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restores the blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Rebuild the playlist
                refreshPlaylist();
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                return;
            }
            if ("com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without saving, since the expand request already asked
                // the manager to save.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio68959_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no list came back.
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app378077.Radio68959.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws.
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the animation; saving and loading
                            // errors change nothing here.
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
 * Mirrors the service's broadcasts in the controls, but only while the service holds this
 * playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Only process broadcasts while this playlist is playing
            if (!isPlayingThisPlaylist()) {
                // Broadcasts about another playlist are ignored, so this screen does not show
                // another screen's playback.
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing already shows the pause button and resets the time and seek bar
                    // for the new track.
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
                    // Stopped resets the progress and blanks the title, unless it already shows
                    // the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        //Blink the time while paused
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so the row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While stopped, any other text is
                // blanked unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    //While stopped, keep the title blank
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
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
            if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title; TRACK_CHANGED needs no handling here.
                String error = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Integrates the audio cache with the playlist
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reaches the playlist and both services through this
         * reference.
         */
        Radio68959 activity;

        /**
         * @return true if a download state changed so the list can be updated
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service are read once at the start, so a replacement during the run
            // does not switch lists mid-loop.
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean refreshWanted = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read-only storage still counts as readable, since cached files only need
                // reading.
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Decides whether queued downloads may be restarted.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    //Is the current playlist playing?
                    boolean playingThis = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
                    // When another playlist is playing, a placeholder item stands in as current,
                    // so the comparison below can still run.
                    AudioItem currentItem = playingThis ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    refreshWanted = false;
                    // Checking isCancelled on each pass lets onStop end the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            // Only items the cache service knows about are checked.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when storage is unreadable or the
                                // file is gone. A DOWNLOADED state without the flag is either
                                // confirmed or reset to NONE.
                                if (cacheItem.cached) {
                                    // A cached item whose storage is unreadable or whose file is
                                    // gone loses its cached flag.
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        refreshWanted = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item without the flag gets the flag when its
                                    // file exists and is reset to NONE when it does not; both
                                    // cases ask for a refresh.
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshWanted = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are handed to the cache service again when
                                // downloads are allowed, but only for downloadable items that are
                                // not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !current)) {
                                    //Shows playing but isn't the current item here
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING state left on an item that is not the
                                    // service's current track is reset to STOPPED.
                                    refreshWanted = true;
                                }
                            }
                            // The current item of this playlist takes its state from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (playingThis && current) {
                                CacheItem.CacheState newState;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!currentService.isPaused()) {
                                        // Neither playing nor paused leaves the item's state
                                        // unchanged and skips the refresh.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                refreshWanted = true;
                            }
                        }
                    }
                } else {
                    //Nothing is playing, update downloaded items
                    int count = currentPlaylist.size();
                    // Without a service only the downloaded flags are checked; playing states are
                    // left alone.
                    refreshWanted = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A cached item whose file is readable needs no change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Uncached items in any state other than DOWNLOADED are
                                        // skipped.
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshWanted = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed, because the raw AsyncTask type passes results as Object.
            return new Boolean(refreshWanted);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            //Rebuild the list if refresh wanted and if the task was not cancelled
            Boolean refreshWanted = (Boolean) o;
            // Runs on the main thread. The list is redrawn only when something changed, the task
            // was not cancelled and the view still exists.
            if (!isCancelled() && refreshWanted && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
