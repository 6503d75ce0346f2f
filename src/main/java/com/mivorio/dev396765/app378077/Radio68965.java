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
 * Activity for one radio list; it is its own click listener for the transport buttons and its own
 * row click and row context-menu listener for the list adapter, so every user action lands in a
 * method of this class.
 */
public class Radio68965
        extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created in onCreate; savePreferences reads the first fully visible row from it and
     * refreshList scrolls back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Vertical scroll offset of the track info dialog: saved from the dialog's ScrollView in
     * onSaveInstanceState, restored on recreation and re-applied in onPrepareDialog; set to 0
     * whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 (track info) is meant to be on screen; the dialog's OK button and cancel
     * clear it, and it is saved and restored so a recreated activity knows track info was open.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet set; onCreate fills it once from AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * Last navigation swatch color received in onToolbarSwatchReady, used as the music controls
     * background.
     */
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle; saved in the instance state and compared with the
     * no_track string before the title is cleared on stop.
     */
    private String statusText;
    /**
     * Flipped on each blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1 when
     * nothing is pending; it also serves as the permission request code so the result can be
     * matched back to the type.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position of the track waiting for a permission, or -1; reset together with
     * pendingPermissionCode on every cancel, refusal or completion.
     */
    private int pendingPermissionTrack = -1;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refresh item of the options menu, or null when the menu is not built or the refresh action
     * was removed; the spinner methods expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it once the menu is built; saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource playlist has entries that must be expanded by the playlist manager
     * rather than read directly; controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the audio service are ready;
     * consumed by onServiceConnected or refreshList.
     */
    private boolean autoPlayFirst;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheMonitor;
    /**
     * Service instance taken from the binder; null until onServiceConnected and again after
     * onDestroy, so each use is null-checked.
     */
    private AudioService audioService;
    /**
     * Cache service instance from its binder; several context actions fall back to starting the
     * service with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between onServiceConnected and the matching disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so a second bind is not issued while the first
     * is still connecting.
     */
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService, so it is true as soon as a bind was accepted, before
     * the connection callback arrives; onStop unbinds when it is set.
     */
    private boolean cacheBound;
    /**
     * This flag and the next three gate the matching entries in the row context menu and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Set when the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Single Toast reused by showToast so each new message replaces the previous text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Color applied to the play, pause and stop icons and the title and time text;
     * applyToolbarColor replaces it, either with a given color or with the toolbar theme's primary
     * color.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Accent color for the current toolbarColor from the toolbar theme, or toolbarColor itself
     * when no toolbar theme resolves.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Radio68965.CacheSyncTask cacheTask;
    /**
     * Drives the paused-state blink of the time text; started when playback is paused on this
     * playlist and stopped on play, prepare, stop and onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The visibility is applied before the flag flips, so the first tick after a start
                // shows the text only if blinkVisible was already true.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private View trackInfoView;
    /**
     * Screen rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track position from the "AutoPlayTrack" extra of the launching intent, or -1; playing it
     * clears it, so the auto-play happens once per launch.
     */
    private int autoPlayIndex = -1;
    /**
     * Looked up only when a Stopped state arrives and nulled in onStop; when it is null the
     * progress updater posts through the time view instead.
     */
    private SeekBar seekBar;
    /**
     * Refreshes the elapsed time every second while the service is playing: it reads the service
     * position, shows it formatted (or "0:00" when the position is -1), and reposts itself only
     * while isPlaying stays true, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    // Run this code again after one second (modulo lag), but only if still playing.
                    if (audioService.isPlaying()) {
                        // Reposting through the seek bar ties the next tick to that view;
                        // updatePlaybackUi and onStop remove pending ticks through
                        // timeCurrentView.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Same refresh as above for layouts with no seek bar, so only the time text
                    // changes.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }

                    // Run this code again after one second (modulo lag), but only if still playing.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Receives the audio service once bound; on connect it refreshes the controls, resumes the
     * pause blink, reconciles the service's playlist with this one and performs a pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; get its instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder keeps the service in serviceRef, so the instance read here can be null
            // and every use below checks it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it only updates the controls if
            // the service is already on this playlist.
            updatePlaybackUi();

            if (audioService != null) {
                // A paused track on this playlist resumes its blinking time text, because onStop
                // stopped the blink.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist originalPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // with player type 3 and auto-play off, without starting playback.
                if (originalPlaylist == null || originalPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(originalPlaylist)) {
                    // Use the service's copy of the same playlist.
                    playlist = originalPlaylist;
                    // When both lists are the same playlist, the activity adopts the service's
                    // instance so the current index and playback state it holds are the ones
                    // shown, and the adapter is pointed at it too.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(originalPlaylist);
                    }
                }

                // An explicit auto-play position wins over the play-first request; both flags are
                // cleared after use so reconnecting does not restart playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service once bound; it selects the cache data file, asks for the saved
     * cache for this list, then starts CacheSyncTask to reconcile item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio cache service; get its instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The file is chosen before requestLoad so the load targets the cache file this screen
            // uses.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68965_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back reference, so it
            // must be set before execute.
            cacheTask.activity = Radio68965.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Cleared along with the bound flag so nothing keeps using the task once the cache
            // service is gone.
            cacheMonitor = null;
        }
    };
    /**
     * Player type preference, reread from PodcastPreferences at every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this activity may treat as parents, read from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the "listening to" share text for one item. A null item, or one with neither title
     * nor uri, gives an empty string. With no title the uri alone is used and artist, album and
     * year are ignored.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemDesc = item.title;
            if (itemDesc == null || itemDesc.length() <= 0) {
                // With no title the uri is the whole description, so the remote-uri suffix below
                // is not added a second time.
                itemDesc = item.uri;
                if (itemDesc != null && itemDesc.length() > 0) {
                    description = item.uri;
                }
            } else {
                String displayText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; with only an album "B" it gives "Song (B)"; with none of the three the
                // title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    // Use format: <title> (<artist>, <album>, <year>)
                    displayText += " (";
                    if (hasArtist) {
                        displayText += artist;

                        if (hasAlbum) {
                            displayText += ", " + album;
                        }

                        if (hasYear) {
                            displayText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            displayText += album;

                            if (hasYear) {
                                displayText += ", " + year;
                            }
                        } else if (hasYear) {
                            displayText += year;
                        }
                    }

                    displayText += ")";
                }

                // Remote items get their uri appended after a space, for example "Song (A) "
                // followed by the stream uri.
                if (item.isRemote()) {
                    if (displayText.length() > 0) {
                        displayText += " ";
                    }

                    displayText += item.uri;
                }

                description = displayText;
            }
        }

        // The result is wrapped in the listening_to format string; an empty description gives ""
        // so callers can substitute their own fallback text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Runs a storage permission check before setting a sound: type 1, 2 or 3 and the position are
     * stored first, then either the rationale dialog or the system request is shown and
     * onRequestPermissionsResult finishes the job, or, when WRITE_EXTERNAL_STORAGE is already
     * granted, the sound is set at once.
     */
    private void setAsSoundWithPermission(int type, int index) {
        this.pendingPermissionCode = type;
        this.pendingPermissionTrack = index;

        // When the permission is missing nothing is set here; the result callback uses the stored
        // position to continue.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that an explanation should be shown, typically after an earlier
            // refusal, so the user confirms before the system dialog appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code, so
                                        // onRequestPermissionsResult's cases 1, 2 and 3 map
                                        // straight back to ringtone, notification and alarm.
                                        ActivityCompat.requestPermissions(Radio68965.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later result
                                        // cannot act on a stale position.
                                        pendingPermissionCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No rationale needed: the system dialog is requested directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }

        else {    // permission granted

            // Types other than 1, 2 and 3 fall through without setting anything, but the pending
            // fields are still cleared below.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

            }

            // Cleared after the call so a later permission or settings result cannot repeat the
            // action.
            this.pendingPermissionCode = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved json playlist, passing maxAge in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.action.LOAD",
                null, this, Radio68965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio68965_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Item whose track info is being fetched for dialog 3; saved as "GettingTrackInfo" so a
     * recreated activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when results arrive.
     */
    TrackInfoTask2 infoTask;
    /**
     * Uri of the last stream whose info request failed; volatile so a value written by a task
     * callback is seen by the thread that reads it next.
     */
    volatile String lastBadHtml;
    /**
     * This field and the five after it hold the text shown in dialog 2; they are saved and
     * restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True for any non-null value other than the last failed uri, so a stream whose info request
     * just failed is not queried again and an empty info screen is shown instead.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Finishes a stream info fetch: it clears the task state immediately, then on the handler's
     * thread closes the progress dialog, builds the title and server text from info, fills the
     * remaining dialog fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // The empty stream info is compared by reference, so only that shared
                    // instance, or null, is treated as having no server data.
                    if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
                        String newline = System.getProperty("line.separator");
                        String streamTitle = info.getSongTitle();
                        // Example: item title "Radio X" and stream song "Song A" give "Radio X",
                        // two line breaks, then "Song A"; an empty song title leaves just "Radio
                        // X".
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Server status
                        int statusResId = info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        // A non-zero status reads as online, zero as offline; the listener counts,
                        // peak, maximum and bitrate follow, each on its own line.
                        shoutcastInfo = getString(statusResId);

                        // Listener counts
                        shoutcastInfo += newline + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += newline + getString(
                                R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += newline + getString(
                                R.string.metadata_max_listeners, info.maxListeners);

                        // Bitrate
                        shoutcastInfo += newline + getString(
                                R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Non-streaming audio info
                        trackInfoTitle = item.title;
                        // Non-stream case: no server section, so onPrepareDialog hides that block.
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no tag data here, so artist, album and year are blanked and
                    // their rows are hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog builds dialog 2 the first time through onCreateDialog and then
                    // fills it from the fields above in onPrepareDialog.
                    showDialog(2);
                    // The label is chosen by checking the item's uri against the last failed uri
                    // once more.
                    String analyticsEvent =
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", analyticsEvent);
                }
            });
        }
    }

    /**
     * Gives the service a newly loaded playlist while keeping the track it is on selected; if the
     * service's list belongs to neither the current nor the new playlist it is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist originalPlaylist = audioService.getPlaylist();
            if (originalPlaylist != null) {
                // Called before the playlist comparisons that follow.
                Playlist.prepare();
                if (!originalPlaylist.matches(playlist)) {
                    if (!originalPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing some unrelated list, so its playlist is not
                        // replaced.
                        return;
                    }

                    int index = originalPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the current item is searched for in
                    // the new list, first as an item and then by uri.
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    originalPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            // No current item means no index to carry over, so the new list's own
                            // selection stays.
                            index = -1;
                        }
                    }

                    // Keep the service's current track selected in the new playlist.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service already had a playlist, even
                // when the selection was left as is.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service with no playlist at all skips the block above and simply receives the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist and persists it
     * under PLAYLIST_MODE, which getPlaylistMode reads back; a null or empty message shows no
     * toast, as from the options menu.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call sees the new
                // value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies a repeat mode through the service and to this playlist, stores it under REPEAT_MODE,
     * and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows the pause button only when playback is running and the service is on this playlist; in
     * every other case the play button is shown, so another list's playback never shows as playing
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentList = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            // Buttons are looked up lazily because the controls come from a ViewStub that may not
            // have been inflated.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Build the dialog with its message, buttons and cancel handling, then display it.
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, clickListener)
                .setNegativeButton(R.string.cancel_button, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colors: -1 asks for the toolbar theme's primary color, any other value is
     * used as given, and the theme's accent color for the result becomes toolbarTint.
     */
    private void applyToolbarColor(int toolbarColor) {
        // -1 means no color was given, so take it from the toolbar theme.
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                // When no toolbar theme resolves, the field keeps its earlier value, initially the
                // near-white default.
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        // Starts as toolbarColor so it has a value even without a toolbar theme.
        toolbarTint = this.toolbarColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), this.toolbarColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN recolors the icon while keeping its shape from the icon's alpha.
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the item at the given playlist position as a ringtone, notification or alarm sound.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast naming the sound type is shown and
        // nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // A live stream cannot become a sound file, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }

                    else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone is refused on devices without a phone radio; notification and
                        // alarm sounds are still allowed there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    else {
                        // Call the SetRingtoneService to actually copy the file and set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its result comes back through SetRingtoneReceiver.
                        intent.putExtra(
                                "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }

                else
                {
                    // Index outside the playlist or a null item.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use; nothing happens if the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts playing a row: the index is set on the playlist, the item is read from the adapter,
     * and only when both an item and the service exist is the playlist given to the service and a
     * play intent with TRACK_INDEX sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, so with no adapter yet nothing plays, although the
        // playlist index has already moved.
        AudioItem item = adapter != null ? (AudioItem) ((AudioListAdapter) adapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes updatePlaybackUi fetch and show the new
                // now-playing text, since it only sets the title when this view is null.
                trackTitleView = null;
                // The play intent also serves as the bind intent when no binding exists yet;
                // onServiceConnected will then refresh the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Records the text before showing it so it can be saved and compared even when the layout has
     * no title view.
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
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeStrId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: typeStrId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: typeStrId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: typeStrId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeStrId);
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons and list, restores saved state,
     * then either builds the playlist from resources or asks the playlist manager for it, and
     * finally applies the toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68965_activity_title);

        // The radio controls layout replaces the stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout with its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is required; it is used without a null check here and in several later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled once, so a value set before onCreate is kept.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Whether track info was being shown or fetched before the activity was recreated.
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote, including the track info text and flags for the
        // spinner and refresh action.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time also counts as pending track info.
            if (pendingItem != null) {
                trackInfoPending = true;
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
                // The restored title is shown at once, before any service connects.
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent did not ask for a track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the playlist manager is idle the playlist is produced now; otherwise its pending
        // result will arrive by broadcast.
        if (!Radio68965_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68965_track_types,
                    R.array.Radio68965_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list up to 86400000 ms (24 hours) old is accepted; when track
                // info was showing or being fetched the max age passed is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A list without expandable entries is built directly from the four resource
                // arrays and shown at once, with shuffle from preferences and repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68965/radio_playlist_378077_396765_68965";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio68965_track_files,
                        R.array.Radio68965_track_titles,
                        R.array.Radio68965_track_descriptions,
                        R.array.Radio68965_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, used later to recognise this list in the
                // service.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed now; after recreation the saved flags are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68965_track_types, R.array.Radio68965_track_files);
            }

            // An expansion still running in the manager shows the refresh spinner, or defers it
            // until the menu exists.
            if (Radio68965_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the color comes from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Inflates the menu, shows Share as an always-visible action or removes it, and keeps the
     * refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            // If we are showing the Share action in the action bar, set its attributes.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Share icon.
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Don't show a Share menu option.
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshMenuItem != null) {
                // A spinner requested before the menu existed is started now that its item is
                // available.
                if (progressStartPending) {
                    startRefreshSpinner();
                }
            }
        } else {
            // Clearing the field makes later spinner requests only set progressStartPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Lowercases the fixed word, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the resource entries: an empty playlist with this list's
     * path, modes and id is handed over first through setLoadedPlaylist, then the EXPAND intent
     * names the four resource arrays and the json file to save to after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio68965_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68965/radio_playlist_378077_396765_68965";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist pendingPlaylist = builder.build();
        // The manager reads this shared playlist when expanding; PlaylistManagerReceiver picks the
        // finished one up with getLoadedPlaylist.
        Radio68965_PlaylistManager.setLoadedPlaylist(pendingPlaylist);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68965_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68965_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68965_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68965_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio68965_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an expanding error is received.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only given the new list,
     * the saved scroll row is restored, and a pending auto-play is started when the service is
     * free.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio68965);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePreferences, 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist; a paused track on this same list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayIndex);
                }

                // The request is dropped even when playback was not started, so it is tried once.
                autoPlayIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Preferences file shared with the other audio screens for shuffle and repeat settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the stored shuffle mode, then the activity's playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a constant of
        // ShuffleMode.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    private void savePreferences() {
        if (layoutManager != null) {
            // Saves the first fully visible row so refreshList can scroll back to it.
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, stored as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    // The playback state name and current index are stored with the scroll row
                    // when a playlist exists.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Tells whether the service's playlist is this screen's playlist; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSamePlaylist = false;
        if (audioService != null && playlist != null) {
            isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isSamePlaylist;
    }

    /**
     * From API 23 writing system settings needs a separate grant checked with canWrite; earlier
     * versions have no such check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having a radio, so ringtones are refused only when
        // the phone type is reported as none.
        boolean hasPhoneRadio =
                telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhoneRadio;
    }

    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the spinner layout of the refresh item.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // Without a menu item yet, the request is kept for onCreateOptionsMenu.
            progressStartPending = true;
        }
    }

    /**
     * Collapses the spinner if shown and drops any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Refreshes the controls from the service, but only while the service is on this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the cached title view is null, which playTrack and
                // onStop arrange.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                // A position of -1 shows "0:00".
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing pending ticks first keeps a single update chain running however
                        // often this method is called.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                Radio68965.this.setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist, then asks it to write
     * the json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.action.SAVE",
                null, this, Radio68965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio68965_playlist.json");
        Radio68965_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68965");
    }

    /**
     * Builds a row's context menu; the menu item id carries the row position and the group id the
     * action, which onContextItemSelected switches on.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row's item exists.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also requires a phone radio, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1,
                        position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68965_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when the system write settings screen was opened.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the settings grant now present, the saved action continues, which may still
                // ask for the storage permission.
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    setAsSoundWithPermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                // The grant was not given, so the pending action is dropped.
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons; each branch returns after acting.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null) {
                    // Play restarts the service on this playlist at its current index, or index 0
                    // with no playlist, with player type 3 in both the service field and the
                    // intent.
                    int playMode = 3;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = playMode;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", playMode);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68965");
                }

                return;
            }

            else if (id == R.id.pause)
            {
                if (audioService != null) {
                    // Pause and stop are sent as intents to the bound service's class and do
                    // nothing before the service is bound.
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }

                return;
            }

            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                return;
            }

            else if (id == R.id.prev)
            {
                // When the service is on this list it moves the track; otherwise only this
                // playlist's selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    // The same playlist check implies audioService is non-null here.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }

            else if (id == R.id.next)
            {
                // Same rule as previous: the service advances when it owns this list, otherwise
                // only the local selection advances manually.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }

            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SHUFFLE and SEQUENTIAL based on the stored mode and shows the
                // new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off.
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist or a null
                // mode it starts from OFF, so the first tap gives ONE_TRACK.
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
                }

                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 means the item did not
        // come from the row menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups: 6 track info, 1 to 3 sounds, 4 share, 11 download and play, 12 queue download,
        // 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete
        // cached copy; anything else goes to the base class.
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before the dialog opens because onPrepareDialog for
                        // dialog 3 starts the fetch from it.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            case 1:
                if (ringtoneEnabled) {
                    // The write settings grant is checked first; the storage permission follows in
                    // setAsSoundWithPermission.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    int errorStrId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // When the item gives no description the share text names the app
                            // instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }

                        else
                        {
                            errorStrId =
                                            R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorStrId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    if (errorStrId != 0) {
                        Toast.makeText(this, errorStrId, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Downloads a non-live item and plays it when finished: a PLAY intent for this
            // position, player type, playlist id, manager prefix and title is wrapped in a
            // PendingIntent and handed to the cache service, directly when bound or through a
            // DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int playerType = 3;
                        // Each PendingIntent gets a fresh request code, so intents that differ
                        // only in extras are not merged into one existing PendingIntent.
                        int requestCode = IdGenerator.next();
                        int flags = 0;

                        // Get audio service ready to play from the list.
                        Playlist currentList = playlist;

                        String title = audioItem.title;

                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev396765.app378077.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", playerType);

                        if (currentList != null) {
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentList.id);
                        }

                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68965_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }

                        // Pending intent that reloads the playlist before the track is played.
                        Intent loadPlaylistIntent = Radio68965_PlaylistManager.createLoadIntent(this, "Radio68965_playlist.json");
                        // This second PendingIntent reloads the saved json playlist; it travels
                        // inside the play intent.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, flags);
                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, flags);

                        // A null PendingIntent means the play intent could not be prepared, so the
                        // user is told and the download is not started.
                        if (playTrackPendingIntent != null) {
                            if (audioCacheService != null) {
                                // The argument after the uri is true, passing the play
                                // PendingIntent along with the request.
                                audioCacheService.download(audioItem.uri, false, true, playTrackPendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playTrackPendingIntent);

                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68965");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Bound cache service: queue directly; otherwise start the service with a
                        // DOWNLOAD intent without auto-play.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }

                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;

            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68965");
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this row is the current track of the service's
                    // list; any other row falls through and the item still counts as handled.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean refreshView = false;
                    // For the current track the player is released and its saved progress reset;
                    // for another row only the progress is reset, and only when the cache service
                    // is bound.
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        refreshView = true;
                    }

                    else
                    {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshView = true;
                        }
                    }

                    // The list is redrawn so the row shows its reset progress.
                    if (refreshView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Bound service deletes directly; otherwise a DELETE intent carries the
                        // uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                        return true;
                    }
                }

                break;

            default: return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // The saved scroll row and playback state are written on each pause so a later refreshList
        // can restore them.
        super.onPause();

        // Preserve the list view's scroll position and other settings.
        savePreferences();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio68965_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled so its loop stops and onPostExecute skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress is also undone, because bindService registered the connection
        // as soon as it was called.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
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

        // Nulling the cached title view lets the next updatePlaybackUi set the title again; the
        // seek bar is looked up afresh later.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the time updates and, for a paused track, the blink.
        if (timeCurrentView != null) {
            // Pending time ticks are removed and a blinking time text is left visible while the
            // screen is stopped.
            timeCurrentView.removeCallbacks(progressUpdater);
            if (blinkTimer != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // The spinner is dropped; onRestart starts the work again through expandPlaylist when
        // needed.
        stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // A fetch in progress is saved so onCreate treats track info as pending after recreation.
        if (pendingItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingItem);
        }

        icicle.putString("LastBad7Html", lastBadHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is up and inflated; otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The dialog texts are saved even when it is closed, so a reopened dialog can show them
        // again.
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        // Keys match those read back in onCreate.
        icicle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists need the manager: an EXPANDED status repeats the expansion, and a
        // SAVED status reloads the json file with a max age of 24 hours (86400000 ms).
        if (playlistExpandable) {
            // Called before the status is read.
            AdHelper.reset();
            PlaylistStatus state =
                    Radio68965_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // Load the expanded playlist from the saved json file.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int navColor, int toolbarColor) {
        // -1 means no swatch color; otherwise it becomes the music controls background. The
        // toolbar color is applied either way.
        if (navColor != -1) {
            // Use the swatch color as the background of the music controls.
            swatchColor = navColor;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the player type preference each time the screen starts.
        playMode = PodcastPreferences.getPlayerType(this);

        // Bind this activity to the audio service if we aren't already bound
        if (!serviceBound && !serviceBinding) {
            // Binds to the audio service with a START intent and player type 3; onServiceConnected
            // finishes the setup.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // The returned flag says whether the bind was accepted; when false the next onStart
            // tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive AudioService broadcasts.
        if (audioServiceReceiver == null) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver ignores them unless the service is on this
            // playlist.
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

        // Listens for the two SetRingtoneService results.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's loaded, not loaded, saved, expanded and error broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date at once when the service is already connected.
        updatePlaybackUi();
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
    protected boolean isDetailActivity() {
        return false;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Stores the pending action, then asks for confirmation before opening the system screen
        // for the write settings grant.
        this.pendingPermissionCode = type;
        this.pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                // Request code 50 routes the return to onActivityResult, which
                                // resumes or drops the pending action.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two dialogs: 2 shows the track info text, 3 is an indeterminate progress dialog shown
        // while that info is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            // Closing the dialog either way clears the flag, so a recreated
                            // activity does not reopen it.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the running fetch and forgets the item; with
                        // no task running the cancel changes nothing here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            default: return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the dialog each time it is shown: dialog 2 from the trackInfo fields, while
        // preparing dialog 3 starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set, so a dialog restored after being
                // closed keeps its old content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Display non-blank tag values and hide any blank values.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each tag group (heading, separator line, text) is shown only when its value
                    // is non-empty and hidden otherwise; the album, year, server and description
                    // groups follow the same rule.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout, when the
                            // saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Copied to a final local because the callbacks below need it after pendingItem
                // has been cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams ask the stream server for its status; other items read tags
                    // from an asset or a remote file.
                    if (item.type.isLiveStream()) {
                        // Ask the stream's server for info on what is currently playing.
                        String originalUrl = item.uri;
                        // A stream whose info request failed last time skips the network and shows
                        // empty stream info.
                        if (isNewTrackInfo(originalUrl)) {
                            pendingItem = item;

                            StreamInfoTask.LoadListener listener =
                                    new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A failure only records the uri; the progress dialog stays
                                    // until the user cancels it, and a retry for this stream shows
                                    // empty info instead.
                                    lastBadHtml = url;
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{originalUrl});
                            // Returning here leaves pendingItem set until the results arrive in
                            // showTrackInfo.
                            return;
                        }

                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                        return;
                    }

                    // Kept until onMetadata clears it, so a save during the fetch can restore it.
                    pendingItem = item;

                    MetadataCallback listener =
                            new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            // A null result leaves artist, album and year empty, so those rows are
                            // hidden.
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

                    // Assets are read by descriptor from the app's assets; everything else goes to
                    // RemoteInfoTask with its uri.
                    if (item.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                        infoTask = metadataTask;

                        try {
                            String uriString = item.uri;
                            // A non-empty playlist folder is prefixed, for example folder "radio"
                            // and uri "a.mp3" give "radio/a.mp3".
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                uriString = playlist.folder + "/" + uriString;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which the catch below turns into a closed dialog and an
                            // error event.
                            AssetFileDescriptor afd = getAssets().openFd(uriString);
                            metadataTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // Clear out the pending item.
                            infoTask = null;
                            // The task and item are cleared so a cancel or save does not refer to
                            // a fetch that never started.
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                String event = "Error (" + item.uri + ")";
                                                Analytics.trackEvent("Radio", "Show Track Info", event);
                                            }
                                        });
                            }

                            return;
                        }
                    } else {
                        String uriString = item.uri;
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(uriString);
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error event is recorded.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed by setAsSoundWithPermission, so each
        // case sets its matching RingtoneManager type for the stored position.
        int arg = -1;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted, so set the sound.
                    arg = this.pendingPermissionTrack;
                    // Empty result arrays, as after a cancelled request, or a refusal skip this
                    // and only clear the pending fields.
                    setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted, so set the sound.
                    arg = this.pendingPermissionTrack;
                    setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted, so set the sound.
                    arg = this.pendingPermissionTrack;
                    setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }

        // Cleared after every result, including codes this class does not own.
        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callbacks do not reach this destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Cleared so nothing keeps using the service reference after destruction.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Handled items return true; items not handled here, and the shuffle items, are also
        // passed to the base class.
        switch (item.getItemId()) {
            // Shows the no_current_track message whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                break;

            case R.id.share:
                String text = "";
                AudioItem audioItem = null;
                // With a current track in the service, the share text is its now-playing text
                // unless that is empty or the no_track text, followed by the uri for remote items;
                // otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    // If the audio is from a remote source, add its URL to the text.
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        audioItem = playlist.getCurrentItem();
                        text = describeItem(audioItem);
                    }
                }

                // Nothing to describe, so the text names the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;

            case R.id.refresh:
                // The scroll row is saved before the list is expanded again, so refreshList can
                // restore it afterwards.
                savePreferences();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68965");
                // Two events are sent, one labelled with the activity and one with a null label.
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // false hands the item on to the base class after the mode is applied.
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            // Repeat items act only with a playlist; without one the base class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            // Stop sends the service's stop action and counts as handled even when the service is
            // not bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                break;

            default:
                result = false;
                break;
        }

        // Anything not handled above goes to the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the playlist manager's results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one: the service is updated if it had no list or held this one.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(playlist));

                // A newly loaded list starts with repeat off and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the loaded list through a static holder rather than the
                // broadcast.
                Playlist loadedPlaylist = Radio68965_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current track into the new list before
                    // it is shown and saved.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Saved right away so the json file matches what is shown.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls and, for a paused track, the blink are brought up to date for
                    // the new list.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }

            else if ("com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // No usable saved list, so it is rebuilt by expanding the resource entries.
                expandPlaylist();
            }

            else if ("com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same handling as a load, but without saving, since the expand request already
                // asked the manager to save, and without the UI refresh.
                boolean updateServicePlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio68965_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no expanded playlist was handed over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev396765.app378077.Radio68965.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // The STATUS extra names a PlaylistStatus; only an expanding error needs action,
                // which is stopping the spinner.
                String extra = intent
                        .getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus state =
                            PlaylistStatus.valueOf(extra);
                    switch (state) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both results are received and ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
                // Nothing to do once the sound is set.
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(
                    action)) {
                // Errors are not reported here.
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors the audio service's broadcasts in the controls while the service is on this
            // playlist.
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped so this screen does not show that
            // playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(
                    action)) {
                // The STATE extra names a PlaybackState constant.
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // Playing restarts the progress updater, shows the pause button and stops
                        // the blink with the time text left visible.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Paused shows the play button and starts the blinking time text.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    // Preparing shows the new now-playing text, treats the track as playing and
                    // resets the time to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Stopped resets the seek bar and time, shows the play button, stops the blink
                    // and clears the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Any state change redraws the list so rows can show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // Set seekbar position and update text time in activity.
                if (seekBar != null) {
                    // The position extra is in milliseconds, defaulting to 0, and is shown
                    // formatted in the time text.
                    int milliseconds = intent
                            .getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliseconds);
                    setTimeText(TimeFormatter.format(milliseconds));
                } else {
                    int milliseconds = intent
                            .getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(milliseconds));
                }
            }

            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string; with the service stopped,
                // other text is replaced by an empty title unless the title already shows
                // no_track.
                String extra =
                        intent.getStringExtra(
                                "com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped) {
                        // If no track is playing, clear the text.
                        if (statusText != null &&
                                !statusText.equals(getString(
                                        R.string.no_track))) {
                            extra = "";
                        }
                    }
                }

                setTrackTitle(extra);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(
                    action)) {
                // Could update the UI here, but not necessary.
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(
                    action)) {
                String extra = intent
                        .getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (extra != null) {
                    // The service's error message replaces the title; a missing message leaves it
                    // as it is.
                    setTrackTitle(extra);
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache state in line with the files on
     * storage and the service's playback; it reports whether anything changed so the list is
     * redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every field read in the background goes
         * through it.
         */
        Radio68965 activity;

        /**
         * Brings the cache state of the playlist's items up to date.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean cacheChanged = false;
            // The playlist and service are read once at the start, so a list swapped while the
            // task runs is not checked until the next pass.
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;

            if (playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still lets existing cache files be found.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    // The service's current item is matched only when the service is on this
                    // playlist; otherwise the empty item is used, so no row counts as the current
                    // song.
                    boolean requestSync =
                        playlist.isSamePlaylist(currentService
                                    .getPlaylist());
                    AudioItem currentItem = requestSync ?
                                currentService
                                        .getCurrentItem() :
                            AudioItem
                                    .empty();

                    int count = playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean currentSong = item.isSameAs(currentItem);

                        // Items the cache has never seen are skipped, apart from the playback
                        // state below.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(uri);

                            // An item marked cached keeps the flag only if its file still exists;
                            // a missing file or unmounted storage clears it.
                            if (cacheItem.cached) {
                                boolean isCached = false;
                                if (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    isCached = new File(activity.audioCacheService
                                                    .getCachedPath(cacheItem.fileName))
                                            .exists();
                                }

                                if (!isCached) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    cacheChanged = true;
                                }
                            }

                            else {
                                // An item finished downloading but not yet marked cached becomes
                                // cached when its file exists, and otherwise goes back to NONE.
                                if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if (storageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        cached = new File(activity.audioCacheService
                                                        .getCachedPath(
                                                                cacheItem.fileName))
                                                .exists();
                                    }

                                    if (cached) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        // Reset the state.
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }

                            // The state is read from the CacheItem object fetched for this item.
                            CacheItem.CacheState status = cacheItem.state;
                            // With downloads allowed, a queued, downloadable, non-live item is
                            // queued again with the cache service.
                            if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                // Start download for this item.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // Only the current song of the service's list may stay PLAYING or
                                // STREAMING; any other such row is set to STOPPED.
                                if (!(requestSync && currentSong)) {
                                    // The item is reporting a playing state but isn't the current song being played
                                    // on the active list. Adjust it to an inactive state.
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        // The current song takes STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused; a stopped service changes nothing here.
                        if (requestSync && currentSong) {
                            if (currentService.isPlaying()) {
                                CacheItem.CacheState playState =
                                        currentService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(uri, playState);
                                cacheChanged = true;
                            } else if (currentService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; there is no current song
                    // to mark.
                    int count = playlist.size();

                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(uri);

                            boolean cached = false;
                            if (storageAvailable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                cached = new File(activity.audioCacheService
                                                .getCachedPath(cacheItem.fileName))
                                        .exists();
                            }

                            // Cached with its file present needs no change; cached without it
                            // loses the flag.
                            if (cacheItem.cached) {
                                if (cached) {
                                    continue;
                                }

                                activity.audioCacheService.setItemCached(uri, false);
                            } else {
                                // Items neither cached nor DOWNLOADED are left alone; a DOWNLOADED
                                // item is marked cached or reset to NONE depending on its file.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cached) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    // Reset the state.
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }

                            cacheChanged = true;
                        }
                    }
                }
            }

            // Boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The list is redrawn only when some item changed and the task was not cancelled.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                // Update the display with changes.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
