/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound alongside it for downloads and cache state. The playlist is either
 * built straight from resource arrays or loaded and expanded by the Radio68945_PlaylistManager
 * service, which hands it back through a static shared playlist and a local broadcast. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves the playlist
 * and undoes all of that, so the fields for services, receivers and views are only live between
 * those two calls. Track info runs through two dialogs: the progress dialog starts a loading task,
 * and showTrackInfo then fills and shows the info dialog. Setting a track as a ringtone,
 * notification or alarm passes through the write-settings and storage permission steps, with the
 * pending request kept in two fields.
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
 * Receives clicks from the play, pause and stop buttons, row taps from AudioListAdapter, and
 * requests to build each row's context menu. The context menu's item id carries the row position.
 */
public class Radio68945 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves the app-name resource through AppInfo. The share paths pass
     * it to AppInfo.getAppName when no track text can be built.
     */
    int fallbackNameRes = -1;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
     * under "StatusText" and checked against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null before the
     * first connection. The code checks it for null, or calls isPlayingThisPlaylist first, before
     * each use.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created each time the cache service connects and cancelled in onStop. Its background loop
     * checks isCancelled, so the cancel ends the loop early.
     */
    private CacheSyncTask cacheSyncTask;
    private int permissionRequestCode = -1; // Not -1 while we're waiting for a permission
    private int pendingPermissionTrack = -1; // Not -1 while we're waiting for a permission
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * applyToolbarColor overwrites this and uses it to tint the play, pause and stop icons, the
     * track title and the time text.
     */
    private int currentColor = 0xdfffffff;
    /**
     * applyToolbarColor sets this to currentColor, or to the theme's accent color when a toolbar
     * theme resolves.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Set only by onToolbarSwatchReady when it gets a color other than -1, and used as the
     * background of the music controls.
     */
    private int toolbarColor;
    private boolean serviceBound = false; // Is audio service bound?
    private boolean serviceBinding = false; // Waiting for audio service to bind?
    /**
     * Records the display rotation at creation time.
     */
    private int lastRotation = -1;
    /**
     * Playback-service connection. On connect it records the service, syncs the playlist in both
     * directions and then runs any autoplay that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            boolean playlistChanged;
            Playlist oldPlaylist;

            // The binder carries the service through serviceRef, and the result is checked for
            // null below before any service call.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the null check below; refreshPlaybackUi does its own null check and does
            // nothing unless the service is playing this playlist.
            refreshPlaybackUi();

            if (audioService != null) {
                // When reconnecting to a paused session of this playlist, the time starts blinking
                // again, because onStop stopped the blinker.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // If the service has no playlist loaded yet, load ours instead
            if (playlist != null && audioService != null) {
                oldPlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so it takes this activity's playlist without
                // autoplay. Nothing starts until a track is chosen or an autoplay request below
                // runs.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Update shown playlist in case service one is more up to date
                    playlistChanged = playlist.isSamePlaylist(oldPlaylist);
                    if (playlistChanged) {
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }

                }

                // autoPlayTrack comes from the "AutoPlayTrack" intent extra. It is played once and
                // reset to -1 so a later rebind does not replay it; autoPlayPending falls back to
                // the first row.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Audio cache service binding
    private AudioCacheService audioCacheService;
    /**
     * onStart sets this to true as soon as it asks to bind, before any connection arrives, so it
     * also means "binding requested". onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Cache-service connection. Once the service is known, it names the cache files and starts the
     * CacheSyncTask, which needs audioCacheService to be non-null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The two file names are set before the sync task starts, so the task's getCacheItem
            // and hasItem lookups run against the loaded cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68945_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back-reference, not
            // through outer-instance access, because it is declared apart from them.
            cacheSyncTask.activity = Radio68945.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible. The Playing, Preparing and
        // Stopped states and onStop call stop on the blinker and force the view back to VISIBLE,
        // so it is never left hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private TextView currentTimeView;

    /**
     * Refreshes the seek bar and time text once per second while the service is playing. It
     * reposts itself only while isPlaying is true, so it ends by itself on pause or stop;
     * refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time text shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The self-repost uses the seek bar when there is one and the time view
                        // otherwise. This matters because onStop removes pending callbacks from
                        // both views.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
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
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the asset-error path use it to run UI work from task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /*
    ** Audio info dialog related variables
     */
    private View trackInfoView; // The view that's inflated in the dialog
    boolean showingTrackInfo; // If we're currently showing the dialog
    int trackInfoScrollY; // Scroll position of the dialog's view

    // Values shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while track info for this item is being fetched or is about to be fetched.
     * onPrepareDialog for the progress dialog reads it to start the task, and it is saved as
     * "GettingTrackInfo" so a recreated activity fetches again.
     */
    AudioItem pendingItem;
    TrackInfoTask2 infoTask; // Set to null when complete or cancelled

    // The last 7.html address that gave bad track info, so it isn't requested again
    volatile String lastBadHtml;

    private boolean playlistExpandable; // If the playlist should be expanded by the Playlist Manager
    private boolean autoPlayPending; // True if the first track should be played once the playlist is ready
    private boolean retainingInstance; // True if we're retaining our instance info

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when startRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
     * then starts the spinner, and the flag is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh; // Whether the refresh action is shown

    /**
     * Replaced wholesale when the playlist manager broadcasts a loaded or expanded playlist, and
     * sometimes by the service's instance in onServiceConnected.
     */
    private Playlist playlist; // The list of audio items to show in view

    private TrackInfoTask trackInfoTask;

    /**
     * Looked up lazily when a Stopped state arrives and cleared in onStop. The progress and
     * position code handles null by updating only the time text.
     */
    private SeekBar seekBar;
    /**
     * Set to null by playTrackAt and onStop. refreshPlaybackUi treats null as "title not yet
     * shown" and fetches the now-playing text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean ringtoneAllowed = false; // Does this app allow ringtones to be saved?
    private boolean notificationAllowed = false; // Does this app allow notification sounds to be saved?
    private boolean alarmAllowed = false; // Does this app allow alarm sounds to be saved?
    private boolean shareAllowed = true; // Does this app allow audio to be shared?
    /**
     * Controls whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean showShareAction = true;
    private int autoPlayTrack = -1; // Track to play automatically, -1 if none

    /**
     * type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
     * onRequestPermissionsResult can map the result back to the RingtoneManager type. itemPosition
     * is held in pendingPermissionTrack until the request finishes.
     */
    private void applyMediaAfterPermission(final int type, final int itemPosition) {
        // Both values are stored before any dialog or request, because the rationale buttons, the
        // permission result and onActivityResult read them later, not the parameters.
        permissionRequestCode = type;
        pendingPermissionTrack = itemPosition;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage write permission is checked every time; only a granted permission reaches the
        // switch below that actually sets the sound.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform says the user has already declined
            // once. Otherwise the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio68945.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining, or any button other than the positive one, drops
                                    // the pending request so a later result cannot act on a stale
                                    // position.
                                    default:
                                        permissionRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Example: type 2 with position 4 calls setMediaAsType(4, TYPE_NOTIFICATION). A type
            // outside 1 to 3 matches no case, but the pending fields are still cleared below.
            switch (type) {
                case 1:
                    setMediaAsType(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAsType(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAsType(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Used when the app may not yet write system settings. The stored type and position survive
     * the trip to the settings screen, and onActivityResult resumes the flow with them.
     */
    private void requestWriteSettingsPermission(final int type, final int itemPosition) {
        permissionRequestCode = type;
        pendingPermissionTrack = itemPosition;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user grant the permission in the system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAge is in
     * milliseconds: onCreate passes 0 while track info is pending or showing and 86,400,000, which
     * is one day, otherwise.
     */
    private void loadPlaylistFromFile(final long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.LOAD", null, this, Radio68945_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68945_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Entry point for finished track-info loads. Clearing infoTask and pendingItem first marks
     * that no load is waiting, which the progress dialog's cancel listener and onSaveInstanceState
     * rely on. The dialog work itself is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog for it
                    // recreates it and runs onPrepareDialog again.
                    removeDialog(3);

                    // The empty stream info is compared by identity. It is the value
                    // onPrepareDialog passes for a stream whose address equals lastBadHtml, and in
                    // that case only the item title is shown.
                    if (info == null || info == TrackMetadata2.getEmptyStreamInfo()) {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    } else {
                        // Build title from other info
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Station" with song title "Tune" gives "Station",
                        // two line separators, then "Tune". An empty song title leaves just
                        // "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastInfo = new StringBuilder();

                        // Any nonzero status counts as online. The listener, peak, max and bitrate
                        // lines follow, one per line.
                        if (info.status != 0) {
                            shoutcastInfo.append(getString(R.string.metadata_status_online));
                        } else {
                            shoutcastInfo.append(getString(R.string.metadata_status_offline));
                        }

                        shoutcastInfo.append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcastInfo.append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastInfo.append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastInfo.append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = shoutcastInfo.toString();
                    }

                    // Stream info has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them. Only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; only a saved instance state brings back an
                    // earlier scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The first call creates the info dialog in onCreateDialog; each call runs
                    // onPrepareDialog, which copies the fields above into its view.
                    showDialog(2);

                    // Track whether this stream's 7.html gives usable info
                    boolean good7HTML = isNewTrackInfoHtml(item.uri);
                    String category = "Radio";
                    String label = (good7HTML ? "Valid 7.html" : "Invalid 7.html");
                    Analytics.trackEvent(category, "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Builds the share text. Example: title "Song", album "A", artist "B", year "1999" gives "Song
     * (A, B, 1999)"; title "Song" with only year "1999" gives "Song (1999)". Web links get the uri
     * appended. Without a title the uri alone is used. A non-empty text is wrapped in the
     * listening_to string; otherwise the result is empty.
     */
    private String buildNowPlayingText(AudioItem itemToDescribe) {
        String trackText = "";

        if (itemToDescribe != null && itemToDescribe.title != null && itemToDescribe.title.length() > 0) {
            trackText = itemToDescribe.title;

            String album = itemToDescribe.album;
            String artist = itemToDescribe.artist;

            String year = itemToDescribe.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // The parenthesised part lists album, artist and year in that order, joined by ", ",
            // and skips any that are missing.
            if (hasAlbum || hasArtist || hasYear) {
                trackText += " (";

                if (hasAlbum) {
                    trackText += album;
                    if (hasArtist) {
                        trackText += ", " + artist;
                    }

                    if (hasYear) {
                        trackText += ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        trackText += artist;

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                }

                trackText += ")";
            }

            // For a remote item the uri is added after a space. With a title "Song" and uri U this
            // gives "Song U" before the listening_to wrapping.
            if (itemToDescribe.isRemote()) {
                trackText = (trackText.length() > 0 ? trackText + " " : trackText);
                trackText += itemToDescribe.uri;
            }
        } else if (itemToDescribe != null && itemToDescribe.uri != null) {
            if (itemToDescribe.uri.length() > 0) {
                trackText = itemToDescribe.uri;
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Private preferences holding "PLAYLIST_MODE" and "REPEAT_MODE". They are separate from the
     * activity's own getPreferences store used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins. Without one, the fallbacks are the playlist's own mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode defaultOrder = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (defaultOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            defaultOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return defaultOrder;
    }

    /**
     * Loaded and expanded playlists always get this value, so repeat starts at OFF whatever
     * "REPEAT_MODE" holds.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The service counts as playing this playlist only when both sides exist and isSamePlaylist
     * matches. Every broadcast from AudioServiceReceiver is filtered through this.
     */
    private boolean isPlayingThisPlaylist() {
        // Are we currently playing this playlist?
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static shared slot, which must be set before startService.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.SAVE", null, this, Radio68945_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68945_playlist.json");
        Radio68945_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The mode is written to both this playlist and the service's playlist so they cannot
     * disagree. commit writes the preference synchronously before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
        }

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeatMode, not through its playlist field, and the mode is
     * also written to this playlist and to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * An address counts as new unless it equals the last one that gave bad info; a null address
     * never counts as new.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return (html != null && !html.equals(lastBadHtml)); // Only new if it's different than our last bad url
    }

    // Carries the playing position over from the service's playlist and hands the new playlist to the service
    private void applyPlaylistToService(Playlist newPlaylist) {
        // With no service or no new playlist, nothing happens. With a service but no service
        // playlist, the new one is handed over without carrying any state across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist neither matches the current one nor is the same list
                // as the new one, the method returns, so the service keeps whatever else it is
                // playing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the current item is looked up in the new
                    // list, first by item and then by uri.
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            playingIndex = newPlaylist.indexOf(current);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end is not applied, so the new playlist keeps
                    // its own index.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The playing, paused or stopped state is copied so the new list's rows show the
                // same state as before the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The index is set on the playlist before the adapter lookup. If the adapter or row item is
     * missing, nothing plays but the playlist's index has still moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        // The item is read through the adapter, so a row the adapter cannot supply stops the play
        // request.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Start the service so it gets kept alive
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the view reference makes refreshPlaybackUi fetch the now-playing text
                // again for the new track.
                trackTitleView = null;
                // If the connection is gone, the same play intent is used to bind again, and
                // onServiceConnected refreshes the UI once it arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Starts a fresh expansion: an empty playlist with the same path, id and modes goes into the
     * shared slot, and the manager fills it from the four resource arrays. It saves the result to
     * the JSON file and broadcasts PLAYLIST_EXPANDED. The refresh spinner stays on until that
     * broadcast or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68945_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68945/radio_playlist_378077_396765_68945";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();

        Radio68945_PlaylistManager.setSharedPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68945_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68945_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68945_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68945_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68945_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Does nothing unless the service is playing this playlist, so another activity's playback
     * leaves these controls alone.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The pending update is removed before posting, so repeated refreshes never leave
                // more than one progressUpdater chain running on this view.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored first so the text survives into the saved instance state even when the
     * title view is not yet found.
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
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone radio. Only then does SetRingtoneService start, and its
     * RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver. Each failed check shows its own
     * long toast.
     */
    private void setMediaAsType(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem fileToSet = null;

                if (playlist.isValidIndex(position)) {
                    fileToSet = playlist.getItem(position);
                }
                if (fileToSet != null) {
                    if (fileToSet.type.isLiveStream()) {
                        String mediaType = getMediaTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaType), Toast.LENGTH_LONG).show();
                    } else {
                        // On a device without telephony a ringtone is refused, but notification
                        // and alarm sounds still go through.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", fileToSet);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mediaType = getMediaTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws, and the
     * only callers pass one of those three constants.
     */
    private String getMediaTypeLabel(int ringtoneType) {
        int typeResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * The time view is looked up on first use and cached. If the layout has no such view, the call
     * does nothing.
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
     * False when the cache service is not bound or the name is empty. Otherwise the cache service
     * builds the path and the file's existence decides.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingPermissionTrack != -1) {
                    applyMediaAfterPermission(permissionRequestCode, pendingPermissionTrack);
                }
            } else {
                permissionRequestCode = -1;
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
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist, play starts at index 0.
                        int startPosition = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", startPosition);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68945");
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
                    // When another playlist is playing, previous only moves this playlist's index
                    // and redraws the list; nothing starts playing.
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                    // toggles between the two modes.
                    Playlist.ShuffleMode mode = getPlaylistOrder();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                    // repeat mode is treated as OFF, so the first press turns on repeat for the
                    // current song.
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
                        default:
                            return;
                    }
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                // The label lets the inner switch jump straight to the final return true, which
                // skips the play analytics event that the inner switch's plain break reaches.
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Without write-settings access the flow detours through the settings
                            // screen first; either way the selection counts as handled.
                            if (canWriteSettings()) {
                                applyMediaAfterPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                applyMediaAfterPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                applyMediaAfterPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(position);
                                if (shareItem != null) {
                                    String shareTitle = buildNowPlayingText(shareItem);

                                    // An empty text means the item had neither a title nor a uri,
                                    // so the share falls back to the app name.
                                    if (shareTitle.length() == 0) {
                                        shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameRes));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11: {
                                // Download and play
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(position);
                                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, so the playback and playlist-load intents
                                        // do not share a request code.
                                        int requestCode = IdGenerator.next();
                                        Playlist downloadPlaylist = playlist;
                                        String title = cacheItem.title;
                                        // The play intent is wrapped so the cache service can
                                        // start playback of this row once the download finishes.
                                        // It carries the row index, the player type, the playlist
                                        // id and the manager's action prefix.
                                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null,
                                                this, AudioService.class);

                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                                        if (downloadPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID",
                                                    downloadPlaylist.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio68945_PlaylistManager.getActionPrefix());

                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                                        }

                                        // Also wrapped, this lets the receiver of the play intent
                                        // reload the saved playlist file before playing.
                                        Intent loadPlaylistIntent = Radio68945_PlaylistManager.createLoadIntent(this, "Radio68945_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (pendingIntent != null) {
                                            if (audioCacheService != null) {
                                                // With the cache service bound, the download is
                                                // requested directly. Otherwise a DOWNLOAD intent
                                                // with AUTOPLAY and the wrapped play intent starts
                                                // the service. Both paths go on to the play
                                                // analytics event.
                                                audioCacheService.download(cacheItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cacheItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 12: {
                                // Download
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(position);
                                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                        // Queued without autoplay, either through the bound
                                        // service or through a DOWNLOAD intent with AUTOPLAY
                                        // false.
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(cacheItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cacheItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 13: {
                                // Cancel download
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem cacheItem = playlist.getItem(position);
                                    if (cacheItem != null) {
                                        audioCacheService.cancelDownload(cacheItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 14:
                            case 15:
                                playTrackAt(position);
                                break;
                            case 16:
                                // Pause acts only when this row is the service's current track of
                                // this same playlist; for any other row the menu item does
                                // nothing.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 18: {
                                if (audioService != null && playlist != null) {
                                    boolean positionReset = false;
                                    // For the current row, the player is released and the saved
                                    // position reset to 0. For any other row, only the cache
                                    // service's saved position is reset, which needs the cache
                                    // service to be bound.
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.releasePlayer();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(position), 0);
                                        }
                                        positionReset = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(position), 0);
                                        positionReset = true;
                                    }
                                    // The list is redrawn only when a position was actually reset,
                                    // so the row's progress display updates.
                                    if (positionReset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            case 19: {
                                // Delete cached file
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(position);
                                    if (cacheItem != null) {
                                        // Deletes through the bound service when available, and
                                        // otherwise through a DELETE intent that starts the cache
                                        // service.
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(cacheItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cacheItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Group ids that this activity does not handle go to the superclass.
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68945");
                        return true;
                }
            } else if (playlist != null) {
                // Track info
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68945_activity_title);

        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            // The stub's layout is replaced with the radio controls. NO_ID keeps the stub's own
            // id, which onToolbarSwatchReady looks up to colour the controls' background.
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View stubbedView = audioControlsStub.inflate();
            if (stubbedView == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // Setup control buttons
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

        if (fallbackNameRes == -1) {
            fallbackNameRes = AppInfo.getAppNameResId(this);
        }

        boolean refreshTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track-info load was cut short by recreation; it makes
            // the playlist load below use a max age of 0 and lets onPrepareDialog fetch again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent parentIntent = getIntent();

        if (parentIntent != null) {
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);

            parentIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded from its file
        // and its result arrives as a broadcast. A playlist that is not expandable is built
        // synchronously here.
        if (!Radio68945_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68945_track_types, R.array.Radio68945_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: with no pending or shown track info the max age is 24 × 60 × 60 × 1000
                // = 86,400,000 ms; otherwise it is 0.
                long maxAge = (refreshTrackInfo || showingTrackInfo ? 0L : 24 * 60 * 60 * 1000L); // The max age we'll accept for the file before refreshing in milliseconds
                loadPlaylistFromFile(maxAge);
            } else {
                // Not expandable, so build the playlist straight from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68945/radio_playlist_378077_396765_68945";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68945_track_files, R.array.Radio68945_track_titles, R.array.Radio68945_track_descriptions, R.array.Radio68945_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The resource-built playlist gets the same path, id, shuffle and repeat settings
                // that refreshPlaylist uses for expansion.
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        } else {
            // The manager is already busy. A fresh start recomputes the flags, while a restored
            // state keeps the saved ones, and the refresh spinner is shown if an expansion is in
            // flight.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68945_track_types, R.array.Radio68945_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio68945_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the primary color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return dialogBuilder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The task is cancelled and both pending fields cleared, so a late result
                        // cannot reach showTrackInfo with stale state.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes showParent as true to the superclass overload that builds the rest of the menu.
        return super.onCreateOptionsMenu(inflater, menu, true /*showParent*/);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so it cannot post into a destroyed activity, and the
        // service reference is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh: {
                // The list position and playback state are saved before the playlist is rebuilt,
                // so setupPlaylistView can scroll back afterwards.
                savePlaybackState();

                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68945");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String title = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // then appends a remote item's uri. Example: text "Jazz FM" with a remote item
                // gives the listening_to string for "Jazz FM" followed by a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        title = (title.length() > 0 ? title + " " : title);
                        title += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle changes are also passed on to the parent
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio68945.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section is shown only when its text is non-empty and hidden with GONE
                // otherwise, so empty headings take no space. The title falls back to the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
            case 3:
                // Starts loading for pendingItem. A live stream uses StreamInfoTask unless its
                // address is the last bad one, in which case the empty stream info is shown at
                // once. Other items read metadata from the asset file or from the remote uri.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingItem = item;
                            Radio68945LoadListener listener = new Radio68945LoadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        pendingItem = item;

                        Radio68945MetadataCallback callback = new Radio68945MetadataCallback(this, item);
                        if (item.isAsset()) {
                            MetadataLoadTask bmt = new MetadataLoadTask(callback);
                            infoTask = bmt;
                            try {
                                String assetPath = null;

                                // Asset paths are relative to the playlist folder. Example: folder
                                // "radio" and uri "a.mp3" open "radio/a.mp3"; an empty folder
                                // opens "a.mp3".
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetPath = path;

                                bmt.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                            } catch (IOException ex) {
                                ex.printStackTrace();

                                // Other tasks assume infoTask and pendingItem are null if we're not currently waiting
                                infoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Radio68945ErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask rit = new RemoteInfoTask(callback);
                            infoTask = rit;
                            rit.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // The progress dialog was shown with nothing to load, for example after state
                    // loss, so a toast is posted and an analytics error event recorded.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio68945ToastRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Denial does nothing beyond clearing the sentinels below. The position comes from
                // pendingPermissionTrack, so it must be read before the reset.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // The same pattern as the ringtone case, for the notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Request codes other than 1, 2 and 3 belong to the superclass, but the pending fields
            // below are cleared for them too.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after every result, granted or not, so the next request starts clean.
        permissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio68945_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000L); // Only refresh file if it's more than a day old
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
        // Set when the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on each start so a change made on another screen takes effect.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // A bind is issued only when none is active or pending, so repeated starts never bind the
        // playback service twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, Radio68945.this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag is set before the connection arrives, so a stop before connecting still
            // unbinds.
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, which pairs every
        // registration with one unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Brings the controls up to date at once when the service is already bound from earlier.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: save the playlist unless the manager is already saving, cancel
        // the sync task, unbind both services, unregister the three receivers, stop the timers and
        // drop cached views.
        super.onStop();

        if (playlistExpandable && !Radio68945_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress updates and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (blinkController != null) {
            blinkController.stop();
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, onClickListener)
                .setNegativeButton(R.string.cancel_button, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio68945");
        }
    }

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

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68945_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions.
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
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one,
     * gets default repeat and the preferred shuffle, and is passed to the service. A missing file
     * starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service too if it's playing our playlist or has none yet
                boolean nowPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Radio68945_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    // The adapter gets the new list, the saved scroll position is restored, and
                    // any pending autoplay runs.
                    setupPlaylistView();

                    // Save our in-memory playlist to file also
                    savePlaylistToFile();

                    if (nowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the playlist is rebuilt from resources through an expansion.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case but without saving, because refreshPlaylist
                // asked the manager to save after expanding. The spinner stops whether or not a
                // playlist arrived.
                boolean nowPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Radio68945_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    setupPlaylistView();

                    if (nowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev396765.app378077.Radio68945.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string must name a PlaylistStatus constant. Only an expansion
                    // error changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Turns playback-service broadcasts into control-bar updates. It ignores every broadcast while
     * the service is playing some other playlist.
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

                // Read from the broadcast, but the state switch below does not branch on it.
                int playerType = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // A new track is loading, so the title is refreshed, the pause button shown,
                    // blinking stopped and the time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Each state change redraws the list so rows can show their new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0. The seek bar is updated only when
                    // present; the time text always is.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. While stopped, non-empty text is
                // blanked when a real title was shown, so buffering messages do not appear after a
                // stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // Don't show buffering messages when we're stopped
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences for setupPlaylistView. The playback state and current index are stored with it
     * when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrackIndex == -1) {
                currentTrackIndex = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTrackIndex);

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
     * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
     * the saved list position. Autoplay runs here only when the service is already bound;
     * otherwise onServiceConnected handles it.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68945));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int startListIndex = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(startListIndex);
            }
        }

        boolean nowPlaying = false;
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay fires when the service is stopped, or paused on another playlist,
                    // so it never interrupts active playback or a paused session of this list.
                    if (audioService.isStopped() || (audioService.isPaused() && !nowPlaying)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !nowPlaying)) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Example: playing true while the service plays
     * another playlist still shows play, because the pause button would act on the other list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean activeAndPlaying = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activeAndPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (activeAndPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 takes the primary color from the toolbar theme; if no theme resolves, the previous
     * currentColor stays. activeColor becomes the theme's accent color, with currentColor as the
     * fallback.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            // Use the color from the toolbar theme
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
                currentColor = accentColor;
            }
        } else {
            currentColor = accentColor;
        }

        activeColor = currentColor;

        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), currentColor);
        }

        // Play
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        ImageView pauseTrack = (ImageView) findViewById(R.id.pause);
        if (pauseTrack != null) {
            pauseTrack.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(currentColor);
        }

        // This lookup uses a local variable and does not set the currentTimeView field.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(currentColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Below Android M there is no per-app write-settings grant, so the check passes.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    private void showToast(String message) {
        // Null or empty messages are dropped; the Toast is created once and its text replaced on
        // later calls.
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
     * If the refresh menu item does not exist yet, the request is remembered and
     * onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared too, so a spinner requested before the menu existed will not
     * start after the work has already ended.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Brings the cache states of the playlist's items in line with the files and the playback state
    final class CacheSyncTask extends AsyncTask {
        Radio68945 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts as available, because the check only needs to see
                // whether cached files exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean playingThis = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
                    // When another playlist is playing, an empty item is used for comparison, and
                    // the playingThis checks below keep it from marking any row as current.
                    AudioItem currentItem = playingThis ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Reconciles the cached flag with the file. A flagged entry whose
                                // file is gone is unflagged. A DOWNLOADED entry is flagged if its
                                // file exists and reset to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again only when the network state
                                // allows downloads and the item can be downloaded and is not a
                                // live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // row's state is left unchanged.
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached flags are reconciled; the
                    // playback states are left alone.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn if the task was cancelled, which onStop does, or if no entry
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
