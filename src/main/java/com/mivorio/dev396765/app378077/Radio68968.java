/*
 * Runs a radio screen: it lists the tracks of one playlist and lets the user play, pause, stop and
 * step through them, share a track, view its details, or make it a ringtone, notification or alarm
 * sound. Playback lives in a bound AudioService and caching in a bound AudioCacheService; onStart
 * binds both and registers three local broadcast receivers, and onStop unbinds and unregisters
 * them, so service work is only reliable between those two callbacks. The playlist is either built
 * from resource arrays in onCreate or loaded and expanded by Radio68968_PlaylistManager, whose
 * broadcasts swap in the new playlist, hand it to the service and redraw the list. Track details
 * are fetched by background tasks started from progress dialog 3 and shown in info dialog 2
 * through showTrackInfo. Shuffle and repeat choices are stored by enum name in a shared
 * preferences file and copied onto both this playlist and the service's copy.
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
 * Acts as click listener for the player buttons and as the adapter's row-click and row-menu
 * listener, so list rows route into playTrack, onCreateTrackMenu and onContextItemSelected.
 */
public class Radio68968 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Constants
     */
    private static final String LAST_BAD_HTML_EXTRA = "LastBad7Html";
    /**
     * These keys, with LAST_BAD_HTML_EXTRA above, name entries written in onSaveInstanceState and
     * read back in onCreate when the activity is recreated.
     */
    private static final String STATUS_TEXT_EXTRA = "StatusText";
    private static final String NEED_REFRESH_ACTION_EXTRA = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
    /**
     * The playlist JSON file name handed to Radio68968_PlaylistManager for every load, expand and
     * save request, and to the playlist reload intent built for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio68968_playlist.json";
    /**
     * Passed to AudioCacheService.requestLoad as soon as the cache service connects.
     */
    private static final String METADATA_CACHE_FILENAME = "Radio68968_cache.dat";
    /**
     * Key in this activity's own preferences for the first fully visible row; savePlaybackState
     * writes it and updatePlaylistView scrolls back to it.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Keys in the named audio preferences file; both hold enum constant names, and getShuffleMode
     * turns the shuffle one back into a constant with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context-menu group for Share; onCreateTrackMenu also adds groups 1, 2 and 3 for ringtone,
     * notification and alarm and 6 for track info, and onContextItemSelected handles those plus 11
     * to 19.
     */
    private static final int SHARE_MENU_GROUP = 4;

    /**
     * Cache of ParentChecker used in isParentReachable method
     */
    private static boolean foundActiveParentClass = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable delegates
     * to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo, and the share fallback text uses
     * it to name the app.
     */
    int appNameResId = -1;
    private int toolbarColor;

    /**
     * A ringtone request held while a dialog, the system permission prompt or the write-settings
     * screen is open. Type 1, 2 and 3 mean ringtone, notification and alarm; -1 in both fields
     * means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * ARGB defaults until applyToolbarTheme runs; the primary color tints the play, pause and stop
     * icons and colors the title and time text.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBindRequested is set before bindService so onStart does not bind twice while the
     * connection is pending, and onStop unbinds when either flag is set, because a requested bind
     * must be undone even if onServiceConnected has not run yet.
     */
    private boolean serviceBound = false;    // service bound to the activity
    private boolean serviceBindRequested = false;   // the service has been asked to bind

    // Receive Broadcast messages from the AudioService
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Feature switches read by onCreateTrackMenu and onContextItemSelected; with these values only
     * Share is offered on a row, and shareInActionBar keeps the toolbar Share action pinned.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Controls in the Activity
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu runs, and again whenever the refresh action is removed,
     * which is why startRefreshSpinner may have to defer the spinner.
     */
    private MenuItem refreshMenuItem;   // the Refresh menu item that shows progress while a refresh is in progress
    private TextView timeCurrentView;
    /**
     * Flipped on each blink tick, so the current time alternates between shown and hidden while a
     * track is paused.
     */
    private boolean blinkVisible = false;

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so two ticks make one full on-off
        // cycle; nothing happens before the time view has been looked up.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private final Handler handler = new Handler();
    /**
     * Updates the time display from the service once and reposts itself every second only while
     * the service reports playing, so it stops on its own after a pause or stop; onStop also
     * removes any pending post.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the display then shows
                    // 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeString = formatTime(seekPosition);
                        setCurrentTime(timeString);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling is decided on each tick, so a ticker started during playback
                    // ends at the first tick after playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000l);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated; setCurrentTime looks up
                    // timeCurrentView, so it is normally set by the time the ticker reposts on it
                    // below.
                    usesTimeDisplay();
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String timeString = formatTime(seekPosition);
                        setCurrentTime(timeString);
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000l);
                    }
                }
            }
        }
    };

    /**
     * Track-info dialog state, kept across recreation by onSaveInstanceState: whether dialog 2 is
     * up, the item whose details are being fetched, the text rows dialog 2 shows, the running
     * fetch task and the description's scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running detail fetch; cleared by showTrackInfo when results arrive, and cancelled when
     * dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask2 trackInfoTask;
    int trackInfoScrollY;
    /**
     * cacheTask is the CacheSyncTask started on each cache connection and cancelled in onStop.
     */
    private TrackInfoTask cacheLoadTask;
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Local broadcasts from the services and the playlist manager arrive through this manager, set
     * in onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The text last shown as the track title; saved with the instance state and compared against
     * the no_track string by the receiver.
     */
    private String statusText;
    /**
     * volatile makes a write from any thread visible to the main thread; isNewBadHtml compares
     * against it.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable decides whether onStop saves the playlist and onRestart reloads or
     * re-expands it; needRefreshAction decides whether the menu keeps the refresh action.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it and clears the flag.
     */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once,
     * by onServiceConnected or updatePlaylistView, whichever finds both the playlist and the
     * service, and then reset.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstTrack;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True only for a non-null value that differs from lastBadHtml; with lastBadHtml "a", the
     * value "b" gives true while "a" or null gives false.
     */
    private boolean isNewBadHtml(String lastHtml) {
        boolean isNew = (lastHtml != null) && !lastHtml.equals(lastBadHtml);
        return isNew;
    }

    /**
     * When the cache service connects, its state file and metadata cache are requested and a new
     * CacheSyncTask starts reconciling the playlist with the cache on a background thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service by reference; the cast assumes the binder came from
            // AudioCacheService, which the START intent in onStart targets.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad(METADATA_CACHE_FILENAME);
            isCachingEnabled();
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio68968.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Marks the cache as gone so actions fall back to sending intents to
            // AudioCacheService; audioCacheService itself keeps its last value.
            cacheBound = false;
            cacheLoadTask = null;
            isCachingEnabled();
        }
    };

    /**
     * Called after bindService from onStart or playTrack. It refreshes the controls, reconciles
     * this activity's playlist with the service's, and starts any auto-play that was waiting for
     * the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // updatePlaybackUi only acts once the service holds this activity's playlist, so a
            // service playing a different playlist leaves the controls as they are.
            usesTimeDisplay();
            updatePlaybackUi();

            // onStop stopped the blinking, so a reconnect to a paused track of this playlist must
            // start it again.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // use the service's playlist if it is the same playlist, otherwise hand our playlist to the service
            if (playlist != null && audioService != null) {
                // An empty service takes this playlist; a service already holding the same
                // playlist wins, so its current index and state carry over and the adapter shows
                // its copy; a service playing a different playlist is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on this activity and the service share one Playlist object, so
                    // index and mode changes on either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                    isCachingEnabled();

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCachingEnabled();

                // Intent auto-play takes precedence over playFirstTrack, and both are cleared so a
                // later reconnect does not start the track again; when the playlist is still
                // loading, updatePlaylistView handles them instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps pointing at the last service object.
            serviceBound = false;
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". Album and year alone give "Song (B, 1999)", and year alone gives "Song (1999)".
     * Without a title the URI is used. With neither, an empty string is returned.
     */
    private String getNowPlayingText(AudioItem item) {
        // Artist, album and year are joined with commas in that order, so artist A with album B
        // and no year gives "Song (A, B)".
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
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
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
                // A remote item has its URI appended after a space, so "Song (A)" from URI u
                // becomes "Song (A) u"; a local item keeps the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to string; an empty result stays empty so callers
        // can fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request first so that every later path, whether dialog button, permission result
     * or settings screen, can finish or clear it. With storage permission already granted it
     * starts SetRingtoneService at once; the type also serves as the permission request code,
     * which onRequestPermissionsResult maps back.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRingtoneType = type;
        pendingRingtoneIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the app's own dialog comes first and only its OK
            // button leads to the system prompt; Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68968.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Types 1 to 3 map to the RingtoneManager types; any other value starts nothing, and the
        // pending request is cleared either way.
        switch (type) {
            case 1:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Asks Radio68968_PlaylistManager to load the saved playlist file, passing maxAgeMillis as the
     * age limit for the saved copy; the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.action.LOAD", null, this,
                Radio68968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the fetch callbacks once details are ready. Clearing trackInfoTask and
     * trackInfoItem marks the fetch as finished, so a later cancel of dialog 3 finds no task to
     * cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The handler was created with the activity on the main thread, so the dialog swap
            // runs there whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it makes the next details request
                    // build a fresh progress dialog; showingTrackInfo is set before showDialog(2)
                    // so onPrepareDialog fills the rows.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The local playlist and the service's playlist can be different objects, so the mode is set
     * on both before its name is stored for getShuffleMode; commit writes synchronously.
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
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // The menu path passes null, so only the toolbar indicator shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by setting a field on its playlist,
     * then the local playlist and the stored preference follow.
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
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the text rows for dialog 2. Artist, album and year are always cleared here, so
     * onPrepareDialog hides those rows for every track shown this way.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastText;
        // Compared by identity with the shared empty instance, which the stream path in
        // onPrepareDialog passes when it skips the network fetch.
        if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a non-empty song title, the dialog title becomes the item title, a blank line
            // and the song title; otherwise the item title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // Status reads online for any non-zero status, followed by current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a tap
     * outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing and this activity's playlist is the service's, otherwise play
     * shows; the buttons are looked up lazily because the controls are inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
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
                // Returning here just skips hiding the pause button that was made visible.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean usesSeekBar() {
        return false;
    }

    /**
     * False without a cache service or with an empty name; otherwise the service maps the name to
     * a path and the file's presence is checked. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when canWriteSettings is false: after the explanation, OK opens the system screen for
     * this package's write-settings access with request code 50, and onActivityResult resumes from
     * there; Cancel or back clears the pending request.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingRingtoneIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the playing position. When the
     * service holds an unrelated playlist nothing is changed at all; when it holds none, the new
     * playlist is simply installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Only when the service copy no longer matches the current playlist is the
                // position carried over, and only if the service copy is the same playlist as
                // newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it points at the service's current item;
                    // otherwise the item is searched in the new list by identity, then by URI. For
                    // example, index -1 with the current item at row 5 of the new list gives 5.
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
                    // An index the new list rejects, including -1 when nothing is playing, leaves
                    // the new list's own current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list shows playing or paused correctly for
                // the new object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created lazily with empty text and then reused, so rapid messages
            // replace each other.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean usesTimeDisplay() {
        return true;
    }

    /**
     * -1 means take the primary color from the toolbar theme attribute, keeping the previous color
     * if the attribute does not resolve; any other value is used directly. The secondary color
     * starts equal to the primary and becomes the theme's accent when possible, but only the
     * primary is applied to views.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, the device has a phone radio; each
     * failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, playlist
     * folder and type, and reports back by broadcast.
     */
    private void startSetRingtoneService(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up on first use and cached, and onStop does not clear it, so the
     * ticker and blink timer keep the same view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item there and the service
     * exists, hands the playlist to the service and sends a play intent for that index with
     * auto-play off.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi read the new now-playing text
            // from the service.
            trackTitleView = null;
            // audioService stays set after onStop unbinds, so a bind is requested with the play
            // intent; onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Records the text in statusText so it is saved with the instance state and can be compared
     * with no_track by the receiver.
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

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Only the three RingtoneManager types are accepted; callers pass those constants, so any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with the same path, source, id and modes as onCreate's resource playlist
     * but without fromResources, parks it as the manager's current playlist, then asks the manager
     * to expand it from the track resource arrays and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68968_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68968/radio_playlist_378077_396765_68968";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68968_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68968_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68968_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68968_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68968_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, else swaps its playlist, then scrolls to the row saved by
     * savePlaybackState, 0 if none was saved.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68968));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play starts only when the service is stopped, or paused on a different
        // playlist, so a track of this list that is already playing or paused is not restarted.
        // autoPlayTrack is cleared either way; without a playlist or service both flags wait.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * A named file, unlike getPreferences, so shuffle and repeat choices are not tied to this
     * activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the stored name, then the playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getAudioPreferences().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state and current index; -1,
     * when no row is fully visible, is stored as 0. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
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
     * True whenever the service holds this activity's playlist, whether playing, paused or
     * stopped; most control and broadcast handling is gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Visibility is restored because the timer may have stopped while the time was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress while the playlist is expanded.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the menu is not ready yet, start the progress once it is created
            startProgressWhenReady = true;
        }
    }

    /**
     * The seek bar is looked up on first use; a layout without one only resets the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clears the deferred flag too, so a menu created later does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only acts while the service holds this activity's playlist. The title is fetched only when
     * the title view has not been looked up yet, that is at first show and after playTrack or
     * onStop cleared it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing pending posts before posting keeps a single ticker running when
                    // this is called repeatedly.
                    timeCurrentView.removeCallbacks(progressTicker);
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so setCurrentPlaylist must come
     * before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.action.SAVE", null, this,
                Radio68968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio68968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * A negative index, such as a row without a position, is ignored.
     */
    @Override
    public void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent(
                "Radio",
                "Play",
                "Radio68968");
    }

    /**
     * Each action is added with the row position as its item id, which onContextItemSelected reads
     * back; the group selects the action. An invalid position or missing playlist adds nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone radio, so devices without one never see it.
            if (ringtoneEnabled) {
                if (hasPhoneService()) { // Cannot set ringtone if there is no phone service
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68968_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent candidates come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*
     * Is there a potential parent Activity, one that could be considered the parent from a UX point of view,
     * for setting the Up menu in the action bar.
     */
    @Override
    protected boolean isParentReachable() {
        // Answers through the static parentChecker, shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Whether the Activity should have a toolbar.
     * @return true to enable the toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsPermission. If settings may now be written and a
     * request is still pending, it continues with the storage check; if not, the request is
     * dropped. Other codes only go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons and toolbar indicators by view id; the play, pause and stop
     * buttons do nothing until the service is known.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service and resumes at its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int resumeTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", resumeTrack);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent(
                            "Radio",
                            "Play",
                            "Radio68968");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on another playlist, previous and next only move this list's
                // current index and redraw it; nothing starts playing.
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getShuffleMode, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap always selects ONE_TRACK.
                Playlist.RepeatMode title = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (title) {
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

    /**
     * The item id is the row position set in onCreateTrackMenu and the group picks the action; id
     * -1 and unknown groups go to the superclass, and every handled group ends by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean logPlay = false;
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need write-settings access, then storage permission, before
                // SetRingtoneService runs; a disabled feature just falls through to the final
                // return.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                // The share text comes from getNowPlayingText; an item that yields no text is
                // shared as "listening to" the app name.
                case SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        int resId;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String itemTitle = getNowPlayingText(audioItem);
                                String shareText = itemTitle.length() != 0
                                        ? itemTitle
                                        : getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    break;
                // Stores the row's item and shows progress dialog 3; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download then play: a PLAY intent for AudioService carrying track index, player
                // type, playlist id, manager prefix, title and a pending playlist reload is
                // wrapped in a PendingIntent and handed to the cache service to fire once the
                // download ends; without a bound cache service the same request goes out as a
                // DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean isStream = audioItem.type.isLiveStream();
                            if (!isStream) {
                                PendingIntent pi_autoplay = null;
                                // PendingIntents whose intents differ only in extras are treated
                                // as the same one by Android, so each gets a fresh request code
                                // from IdGenerator to keep its own extras.
                                int piRequestCode = IdGenerator.next();
                                String itemUri = audioItem.uri;
                                String itemTitle = audioItem.title;

                                Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68968_PlaylistManager.getPrefix());
                                if (itemTitle != null && ! itemTitle.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", itemTitle);
                                }
                                Intent playlistLoadIntent = Radio68968_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent pi_playlistLoad = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", pi_playlistLoad);

                                pi_autoplay = PendingIntent.getService(this,
                                        piRequestCode,
                                        intent,
                                        0
                                );

                                if (pi_autoplay != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(itemUri, false, true, pi_autoplay);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", itemUri);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pi_autoplay);
                                        startService(cacheIntent);
                                    }
                                    logPlay = true;
                                }
                                else {
                                    int resId = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Queues a download with no playback afterwards, directly or through a DOWNLOAD
                // intent with AUTOPLAY false; live streams and non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean isStream = audioItem.type.isLiveStream();
                            if (!isStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                    return true;
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                // Cancels an item's download; without a bound cache service nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Both groups start the row's track and log a play event.
                case 14:
                case 15:
                    playTrack(itemId);
                    logPlay = true;
                    break;
                // Pauses only when the row is the current track of the playlist the service holds;
                // otherwise nothing happens.
                case 16:
                    boolean isCurrentToPause = false;
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrentToPause = playlist.isCurrentIndex(itemId);
                    }
                    if (isCurrentToPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent); // same as pause click action
                        return true;
                    }
                    break;
                // Stops only when the row is the current track of the service's playlist, using
                // the same stop action as the stop button.
                case 17:
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrent = playlist.isCurrentIndex(itemId);
                    }
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent); // same as stop click action
                        return true;
                    }
                    break;
                // Resets the saved playback progress of the row to 0; when the row is the current
                // track its player is released first. The list redraws only when something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentToReset = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(itemId) : false;

                        boolean changed = false;
                        if (isCurrentToReset) {
                            audioService.playerType = 3;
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
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the row's cached copy, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Only groups 11, 14 and 15 set logPlay.
            if (logPlay) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68968");
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play extra, then either
     * starts loading the playlist or builds it from resources; services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68968_activity_title);

        // inflate controls
        ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls_stub != null) {
            music_controls_stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            music_controls_stub.setInflatedId(View.NO_ID);
            View music_controls = music_controls_stub.inflate();
            if (music_controls == null) {
                music_controls_stub.setVisibility(View.GONE);
            }
        }

        // Set listeners for player buttons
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

        /** RecyclerView **/
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoredTrackInfo = false;

        // Restores the track-info rows, the title, the spinner flag and the refresh and expandable
        // flags; a restored trackInfoItem means a fetch was still running before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_EXTRA);

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_EXTRA);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack -1 means no track is to start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // for expandable playlists (e.g. get tracks from other site)
        if (!Radio68968_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file and
            // arrives by broadcast, while a plain one is built from the resource arrays right
            // away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68968_track_types, R.array.Radio68968_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; 0 is passed while track info is
                // shown or was being fetched.
                long maxAgeMillis = showingTrackInfo == true || restoredTrackInfo == true ? 0L : 24 * 60 * 60 * 1000l; // re-use the playlist while track info is being shown
                loadPlaylist(maxAgeMillis); // start PlaylistManager and load JSON playlist
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68968/radio_playlist_378077_396765_68968";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Radio68968_track_files,
                        R.array.Radio68968_track_titles,
                        R.array.Radio68968_track_descriptions,
                        R.array.Radio68968_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        }
        else {
            // When the manager is busy, its result arrives through PlaylistManagerReceiver; the
            // flags are recomputed only on a fresh start, since otherwise they came from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68968_track_types, R.array.Radio68968_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio68968_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);	// so that we don't adjust ringtone volume while playing
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service is present; only the display may be null.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's color until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 shows progress while they are fetched; both are
     * built once and refreshed by onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        Context context = this;

        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(context);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // Closing dialog 2 by OK or cancel clears showingTrackInfo, so onSaveInstanceState
                // stops saving its scroll offset.
                dialog = new AlertDialog.Builder(context).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                dialog = new ProgressDialog(context);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds and prepares a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When the Share action stays, it is pinned to the toolbar with its share icon; otherwise
        // it is removed.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback does not show a dialog on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Most items are handled here and return true; shuffle items, unknown items and repeat items
     * without a playlist also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean postToSuper = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the scroll row first lets updatePlaylistView return to it when the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent(
                        "Radio",
                        "Refresh",
                        "Radio68968");
                Analytics.trackEvent(
                        "Radio",
                        "Refresh",
                        null);
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // then appends the URI of a remote current item; for example "Song" from URI u
                // gives "listening to Song" followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String trackNameText = audioService.getNowPlayingText();
                    if (trackNameText != null && trackNameText.length() > 0 && !trackNameText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackNameText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else {
                    // Without a service track, the playlist's current item supplies the text, if
                    // it has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // An empty text falls back to "listening to" the app name.
                String shareText = nowPlayingText.length() != 0
                        ? nowPlayingText
                        : getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                // Stop and release the media player
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Shuffle changes are stored without a toast and still passed on to the
                // superclass.
                postToSuper = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                postToSuper = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    postToSuper = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    postToSuper = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    postToSuper = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                postToSuper = true;
                break;
        }
        return postToSuper
                ? super.onOptionsItemSelected(item)
                : true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are saved on every pause, so they survive the process
        // being killed.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the saved fields; dialog 3 starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }

                    TextView tv;
                    // Each of the artist, album, year, shoutcast and description rows shows its
                    // heading, line and text only when its field is non-empty, and hides all three
                    // otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be cut short by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // restore the saved scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case 3:
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;

                    // Live streams are queried over the network only when the URI differs from
                    // lastBadHtml; a stream whose URI equals it gets the empty metadata straight
                    // away.
                    boolean isStream = trackInfoItem.type.isLiveStream();
                    if (isStream) {
                        // metadata fetch is network operation, so this needs to be async
                        if (isNewBadHtml(trackInfoItem.uri)) {
                            String filename = trackInfoItem.uri;
                            trackInfoItem = item;
                            Radio68968LoadListener callback = new Radio68968LoadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(filename);
                        } else {
                            TrackMetadata2 lastMetadata = TrackMetadata2.getEmptyStreamInfo();
                            showTrackInfo(item, lastMetadata);
                        }
                    } else {
                        trackInfoItem = item;

                        Radio68968MetadataCallback callback = new Radio68968MetadataCallback(this, item);

                        // Packaged assets are read through an asset file descriptor; anything else
                        // goes to RemoteInfoTask, which may use the network.
                        boolean useExtractor = item.isAsset();

                        if (useExtractor) {
                            trackInfoTask = new MetadataLoadTask(callback);
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An empty or missing folder leaves the name alone; folder "music"
                                // and file "a.mp3" give "music/a.mp3".
                                String fullFileName = folder != null && !"".equals(folder)
                                        ? folder + "/" + filename
                                        : filename;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fullFileName);

                                ((MetadataLoadTask) trackInfoTask).execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On a failed open the fetch is marked finished and an error is
                                // posted to the main thread.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio68968ErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // metadata load may use the network, so this needs to be async
                            trackInfoTask = new RemoteInfoTask(callback);
                            ((RemoteInfoTask) trackInfoTask).execute(item.uri);
                        }
                    }
                } else {
                    // Dialog 3 shown without an item posts a toast and logs the error event.
                    if (handler != null) {
                        handler.post(new Radio68968ToastRunnable(this));
                    }

                    Analytics.trackEvent(
                            "Radio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by requestRingtonePermission. An empty
     * result, as when the prompt is dismissed, counts as denied, and the pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * For expandable playlists, the manager's last status decides the refresh: EXPANDED expands
     * again, SAVED reloads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio68968_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // only re-use the saved playlist if it is less than a day old
                long maxAgeMillis = 60 * 60 * 24 * 1000;
                loadPlaylist(maxAgeMillis);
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
        // retainingInstance is cleared again in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_EXTRA, lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_EXTRA, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_EXTRA, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playerMode is re-read on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to the service; the Playlist is exchanged once the service is connected
        if (!serviceBound && !serviceBindRequested) {
            // The START intent binds the playback service with player type 3; the playlist is
            // exchanged in onServiceConnected.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's result, so a failed bind is never unbound in onStop.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none exists, and onStop unregisters and clears it,
        // so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Covers a service that was already known before this start.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * stops the ticker, blinking and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio68968_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop cache sync
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Clearing the cached views makes the next updatePlaybackUi and resetProgress look them up
        // again, and the title reload from the service.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the ticker and, for a paused track, the blinking.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressTicker);
        }
        // stopBlinking also leaves the time visible.
        stopBlinking();

        // stopRefreshSpinner also clears startProgressWhenReady.
        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch color, so the controls background stays; actionBarStyle then goes to
     * applyToolbarTheme as its color argument.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int actionBarStyle) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(actionBarStyle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Handles state, position, now-playing text and error broadcasts from the playback service,
     * but only while the service holds this activity's playlist; everything else is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws IllegalArgumentException when the state extra names no
                // PlaybackState constant.
                String mediaStatus = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(mediaStatus)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, and the time resets to 0:00
                        // for the new track.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and shows play; the title is cleared unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // if something other than "no track" is showing, clear the title
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        usesSeekBar();
                        usesTimeDisplay();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused shows play and makes the time blink until play, prepare or stop.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list redraws after every state change, so rows show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
                else {
                    usesTimeDisplay();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as no_track; a text arriving while stopped, when the
                // title is not no_track, is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Handles the playlist manager's results: loaded and expanded playlists replace the current
     * one, a missing saved playlist triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playsDownloadedTrack = false;

            if ("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the swap, against the old playlist: the service takes the new
                // playlist when it has none or already holds the same playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playsDownloadedTrack = true;
                }

                // A loaded playlist always comes back with repeat OFF and the effective shuffle
                // mode.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio68968_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    // copy over the Repeat and Shuffle playlist states
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs the service, shows the list, then saves the playlist back to its file.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();

                    if (playsDownloadedTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    usesSeekBar();
                    usesTimeDisplay();
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playsDownloadedTrack = true;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio68968_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    // copy over the Repeat and Shuffle playlist states
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as loading but without savePlaylist here, since expandPlaylist
                    // asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    if (playsDownloadedTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }

                stopRefreshSpinner();
            } else if (!"com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app378077.Radio68968.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, to end the refresh spinner; load and save
                // errors are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles each playlist item's cache record with the files on storage and with the
     * service's playback on a background thread, and redraws the list when anything changed. It
     * reads the activity's fields from that thread and stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68968 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refresh = false;
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            // Needs both a playlist and the cache service; without a playback service only the
            // file checks run.
            if (playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads are resumed only when NetworkState allows downloading.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When the service holds another playlist, an empty item is compared instead,
                    // and the isCurrent checks below keep any match from counting.
                    AudioItem currentItem = isCurrent ? currentService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            boolean isCurrentItem = false;
                            String uri = item.uri;

                            isCurrentItem = item.isSameAs(currentItem);

                            CacheItem cacheItem;

                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A record marked downloaded is cleared when its file is gone, or
                                // when storageReadable is false.
                                if (cacheItem.cached) {
                                    boolean exists = storageReadable && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed back to the cache service for download
                                // only when downloadAllowed is true, and never for streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The current item's mark follows the live service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrent && isCurrentItem) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        // this track is streaming
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        // this track is playing
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (currentService.isPaused()) {
                                    // this track is paused
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }

                }
                else {
                    // Update download state in persistent storage
                    int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            CacheItem cacheItem;

                            // Only records the cache service already has are checked, with the
                            // same file rules as above.
                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean exists = storageReadable && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(refresh);
        }

        @Override
        protected void onPostExecute(Object obj) {
            Boolean refresh = (Boolean) obj;
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // it is.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
}
