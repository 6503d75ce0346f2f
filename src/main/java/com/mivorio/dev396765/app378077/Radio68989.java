/*
 * Shows a list of audio tracks and radio streams and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks are downloaded. When the
 * activity is created, it either builds the playlist straight from resource arrays or asks
 * Radio68989_PlaylistManager to load, expand or save a JSON copy. The manager reports back through
 * local broadcasts, which PlaylistManagerReceiver handles by swapping in the new playlist, syncing
 * it into the service and refreshing the adapter. Play, pause and stop go to the service as
 * intents. State, position and now-playing text come back through AudioServiceReceiver and a
 * one-second progressRunnable. A per-track context menu can set a track as a system sound after
 * permission steps, share it, show its info through async metadata tasks and two managed dialogs,
 * and manage cached downloads.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the play, pause and stop buttons and as the adapter's track click
 * and context menu listener. All of its services and receivers are attached in onStart and
 * released in onStop, so every use of audioService, cacheService and the receivers first checks
 * for null.
 */
public class Radio68989 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	private static boolean initialized = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * These request codes also serve as the context menu group ids for the three sound actions.
     * onCreateTrackMenu adds items under them, onContextItemSelected switches on the group id, and
     * onRequestPermissionsResult maps the same numbers back to a RingtoneManager sound type.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system WRITE_SETTINGS page opened by requestWriteSettingsPermission.
     * onActivityResult checks for it before resuming the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO is the step that starts the metadata fetch, and DIALOG_TRACK_INFO
     * shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set only by onToolbarSwatchReady when it receives a real color, and used as the background
     * of the music controls.
     */
    private int toolbarColor;

    /**
     * Overwritten from PodcastPreferences on every onStart, so the STREAM default lasts only until
     * the first start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, and the Stopped
     * and now-playing handlers compare it with the no_track string.
     */
    private String statusText;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Adapter position to start playing once both the playlist and the service are available,
     * taken from the "AutoPlayTrack" intent extra; -1 means none. Whichever of refreshAdapter or
     * onServiceConnected runs first with both ready consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Stays -1 until onCreate resolves it through AppInfo. The share fallback text uses it to get
     * the app name.
     */
    int appNameResId = -1;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It selects
     * the load path in onCreate, and it decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it. It also survives recreation through the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item. The refresh animation expands
     * and collapses this item's action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation request made before the menu existed, so that
     * onCreateOptionsMenu can replay it once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu item stays in the menu; set only when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * A single Toast is reused so that a new status message replaces the text of the one showing
     * instead of queuing behind it.
     */
    private Toast statusToast = null;

    /**
     * ARGB color with alpha 0xdf. applyToolbarColor replaces it with the theme's primary color or
     * an explicit color and uses it to tint the controls.
     */
    private int textColor = 0xdfffffff;

    /**
     * Request to play position 0 once playlist and service are both ready. onCreate sets it to
     * false, and it is consumed alongside autoPlayTrack.
     */
    private boolean autoPlayFirst;

    /**
     * The sound request and track position waiting on a permission prompt or the settings screen,
     * kept because those answers arrive in later callbacks. -1 means nothing is pending. Every
     * cancel, denial and completion path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private int accentColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is true from the bindService
     * call until onStop. Together they stop onStart from binding twice and tell onStop whether
     * there is a binding to release.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

	/**
	 * The playlist shown in the list. It is replaced by the manager's loaded or expanded instance,
	 * or by the service's own instance when onServiceConnected finds the service holding the same
	 * playlist.
	 */
	private Playlist playlist;

	/**
	 * Feature switches read when building the context menu and again when handling a selection.
	 * With the three sound flags false, those menu items are never added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Background reconciliation of cache records, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * State of the track info dialog, copied into the instance state so the dialog and a pending
     * fetch can be rebuilt after recreation. trackInfoItem is non-null only while a fetch for that
     * item is pending, and trackInfoTask is the running task that a cancel stops.
     */
    private View trackInfoView;
	boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask2 trackInfoTask;
    /**
     * URL of the last live stream whose info fetch failed with an HTTP or bad HTML error.
     * isNewBadHtml compares against it so that the same stream is not fetched again straight away.
     * It is kept in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Each receiver is non-null only while registered with the LocalBroadcastManager: onStart
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Views looked up lazily on first use. onStop, and playTrack for the title, set them back to
     * null so they are looked up again; seekBar is only looked up in the Stopped handler.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Toggled on each blinkTimer tick to alternate the current-time view between visible and
     * invisible while paused.
     */
    private boolean titleBlinkVisible = false;

	private LocalBroadcastManager localBroadcastManager;
	private TrackInfoTask metadataTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread. showTrackInfo
	 * relies on this to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

	/**
	 * Builds the "listening to" share text. For example, title "T", album "A", artist "B" and year
	 * "Y" give "T (A, B, Y)", artist only gives "T (B)", and a public URI is appended after a
	 * space. With no title the URI alone is used. An empty description, as for a null item, is
	 * returned as is rather than inside the format string.
	 */
	private String describeTrack(AudioItem item) {

		// Starts empty so that a null item, or an item with neither a title nor a URI, falls
		// through to the empty return value.
		String desc = "";

        if (item != null) {

            if (item.title != null && item.title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                desc = item.title;

                if (hasAlbum || hasArtist || hasYear) {

                    desc += " (";

                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        desc += year;
                    }

                    desc += ")";
                }

                // A remote item gets its URI appended even when it has a title, so the shared text
                // carries a link, e.g. "T (B) u".
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Without a title, the URI is used whether or not the item is remote.
                desc = item.uri;
            }
        }

		// Only a non-empty description goes into the listening_to format string.
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}

    /**
     * rc is one of the PERMISSIONS_REQUEST_* values and doubles as the runtime permission request
     * code, which onRequestPermissionsResult maps back to a sound type. index is the adapter
     * position of the track.
     */
    private void handleSoundPermission(int rc, int index) {

        // Stored before any branch, because the rationale dialog and onRequestPermissionsResult
        // learn the track only from these fields after the asynchronous prompt returns.
        pendingPermissionType = rc;
        pendingPermissionTrack = index;

        // Setting a sound needs WRITE_EXTERNAL_STORAGE in addition to the WRITE_SETTINGS check
        // done by the caller.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The file save permission has not been granted. Since the permission is required in order to set sound,
            // we need to request it. First check to see if the system recommends that we show a rationale to the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The system recommends that we show a rationale for the permission request. Show an explanation and when
                // the user acknowledges it, make the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field as the request code because this
                                        // listener runs later, after the dialog is answered. The
                                        // code then comes back in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio68989.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A negative answer, or any other button, drops the
                                        // pending request so that no later result is applied to
                                        // this track.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or by touching outside is
                                // treated like a refusal.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });


            }
            else {

                // Permission has not yet been requested. This method will show a permission request prompt to the user.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        rc);

            }
        }
        else {

            // Permission is already available, start the feature.

            switch (rc) {
                // The request code selects the RingtoneManager type, e.g.
                // PERMISSIONS_REQUEST_SET_ALARM_SOUND (3) gives TYPE_ALARM. Any other code does
                // nothing.
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Nothing is pending on this synchronous path, so the fields are cleared right away.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy, passing maxAge in
     * milliseconds as its age limit. onCreate passes a day, or 0 while restoring track info, and
     * onRestart passes a day. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.action.LOAD", null, this, Radio68989_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68989_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the metadata task callbacks with either stream info or null. Clearing the task
     * and item first stops onSaveInstanceState from saving a pending fetch, and stops the progress
     * dialog's cancel listener from cancelling a finished task.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {

        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            // This needs to run on UI thread so that can dismiss progress dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // for it runs onCreateDialog and onPrepareDialog again and starts a fresh
                    // fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");

                    // The empty-info marker is compared by identity. It and a null result both
                    // show only the item's title and description, with no stream statistics.
                    if (info == null || info == TrackMetadata2.getEmptyStreamInfo()) {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);

                        // The analytics label depends only on whether this URI differs from the
                        // last failing one.
                        boolean isNewBadHtml = isNewBadHtml(item.uri);
                        Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml
                                ? "Valid 7.html" : "Invalid 7.html");
                    }
                    else {

                        // A non-zero status counts as online. Each statistic is formatted through
                        // its own string resource.
                        final String status = (info.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        final String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);

                        final String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);

                        final String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoTitle = item.title;

                        // The current song goes below the item title after a blank line, e.g.
                        // "Station", two line separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + info.getSongTitle();
                        }

                        // The five statistics are joined one per line and shown in the
                        // trackInfoShoutcast section of the dialog.
                        trackInfoShoutcast = status + nl
                                + currentListeners + nl
                                + peakListeners + nl
                                + maxListeners + nl
                                + bitrate;

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);

                        boolean isNewBadHtml = isNewBadHtml(item.uri);
                        Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml
                                ? "Valid 7.html" : "Invalid 7.html");
                    }
                }
            });
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68989_activity_title);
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

    /**
     * The shared static checker makes this decision.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * the same object, and persists it. The mode is stored under PLAYLIST_MODE as the enum name so
     * that getPlaylistMode can turn it back with valueOf. The options menu passes a null desc, so
     * only the shuffle indicator shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String desc) {

        // Update the playlist.

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        // Remember the preference.

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a playlist built right after this reads the new
                // mode.
                editor.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE. Loaded and expanded playlists take getDefaultRepeatMode instead of the stored
     * value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String desc) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on `which`. Back or a touch outside
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, onClickListener)
                .setNegativeButton(R.string.cancel_button, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when `playing` is true and the
     * service is playing this screen's playlist, so playback of another playlist leaves play
     * visible. Both buttons are looked up lazily if onCreate has not found them.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean active = playing && isPlaybackActive();

        if (playButton == null) {
            // Get the "Play" button.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (active) {
                // Hide the play button.
                playButton.setVisibility(View.GONE);
            }
            else {
                // Show the play button.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            // Get the "Pause" button.
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (active) {
                // Show the pause button.
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                // Hide the pause button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fixed display options for this screen: no duration, elapsed time on, and now-playing text
     * on.
     */
    private static boolean showsDuration() {
        return false;
    }

    /**
     * Needs a bound cache service to turn a cache file name into a path. A null or empty name, or
     * no service, gives false without touching the file system.
     */
    private boolean isCachedFilePresent(String localFile) {
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getCachedPath(localFile)).exists();
    }

    /**
     * True when url is non-null and differs from the last failing one, so a live stream with a
     * null URI skips the fetch and shows empty info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Since API 23 WRITE_SETTINGS cannot be asked for with a runtime prompt. This dialog explains
     * that and opens the system page for this package, and onActivityResult resumes with the
     * stored pending fields when the user returns.
     */
    private void requestWriteSettingsPermission(int rc, int index) {

        pendingPermissionType = rc;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system Settings page to grant WRITE_SETTINGS permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Hands the newly acquired playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Does nothing until the service is bound and a new playlist exists, so an early load
        // leaves the handover to onServiceConnected.
        if (audioService != null && newPlaylist != null) {

            Playlist currentPlaylist = audioService.getPlaylist();

            // With no playlist in the service, the new one is handed over as it is, without
            // carrying over an index or playback state.
            if (currentPlaylist != null) {

                Playlist.prepare();

                // When the service's playlist does not match this screen's current one, the
                // handover goes ahead only if it is the same playlist by identity. Otherwise the
                // method returns early and the service keeps whatever else it is playing.
                if (!currentPlaylist.matches(playlist)) {

                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The stored index is trusted only if the item at it is the item the service
                    // is playing. Otherwise the item is looked up again in the new playlist, first
                    // by item and then by URI. For example, a service playing URI "x" at index 2
                    // selects index 4 if "x" now sits there.
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {

                        AudioItem currentTrackItem = audioService.getCurrentItem();

                        if (currentTrackItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The playback state is copied so that the list shows the right row as playing or
                // paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Player type 3 is the same value this activity sets on every handover and intent.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The lazily created toast gets its text replaced, so
        // repeated taps do not stack toasts.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    /**
     * The parameter shadows the field; onToolbarSwatchReady passes its border color here. -1 means
     * no explicit color: textColor then comes from the primary color of the toolbar_theme
     * attribute, or keeps its earlier value when the theme has none. The accent color falls back
     * to textColor. For example, 0xff000000 makes the icons and texts black.
     */
    private void applyToolbarColor(int toolbarColor) {

        // If "Toolbar Color" has not been set.
        if (toolbarColor == -1) {

            // Check for "Toolbar Theme" in theme.

            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            // resolveThemeAttr returns 0 when the theme does not define toolbar_theme.
            if (toolbarTheme != 0) {

                // Yes - apply the toolbar_theme to get the text color.

                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                textColor = toolbarColor;
            }
        }
        else {

            // Yes - use the provided color as text color.

            textColor = toolbarColor;
        }

        // Calculate accent color from the toolbar theme (if any).

        accentColor = textColor;

        // The toolbar theme is resolved again so that the accent color uses it even when an
        // explicit color was given.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), textColor);
        }

        // Apply the text color to UI controls.

        ImageView playId = (ImageView) findViewById(R.id.play);
        if (playId != null) {
            // SRC_IN keeps each icon's shape but replaces its pixels with textColor.
            playId.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseId = (ImageView) findViewById(R.id.pause);
        if (pauseId != null) {
            pauseId.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleId = (TextView) findViewById(R.id.track_title);
        if (trackTitleId != null) {
            trackTitleId.setTextColor(textColor);
        }
        TextView timeCurrentId = (TextView) findViewById(R.id.time_current);
        if (timeCurrentId != null) {
            timeCurrentId.setTextColor(textColor);
        }

        ImageView stopId = (ImageView) findViewById(R.id.stop);
        if (stopId != null) {
            stopId.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates in order: external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream, and the device has telephony when a ringtone is wanted. Only
     * then does it hand the item, the playlist folder and the type to SetRingtoneService, which
     * reports through RINGTONE_SET or ERROR broadcasts. Each failed check shows its own long
     * toast.
     */
    private void setAsSound(int adapterPosition, int type) {

        // Check that we have external storage access, since that is required to set as sound.

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = null;

                // An invalid position leaves item null and leads to the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(adapterPosition)) {
                    item = playlist.getItem(adapterPosition);
                }

                if (item != null) {

                    // A live stream is a remote resource, so it cannot be set as a sound.

                    if (!item.type.isLiveStream()) {

                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only the ringtone type needs telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else {

                            // Can only set ringtone on a telephony device.

                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {

                        // Only the three RingtoneManager types reach this point; getSoundTypeName
                        // throws for any other value.
                        String soundName = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, soundName);

                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {

                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {

                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {

            String soundName = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, soundName);

            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks up the view on first use and silently skips if the layout has no time_current view.
     */
    private void setCurrentTime(String s) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static boolean showsNowPlaying() {
        return true;
    }

    /**
     * Selects the position in the playlist first so that the service receives the playlist with
     * that track current. The item is read through the adapter, so without an adapter nothing is
     * played. The adapter is read from recyclerView, which onCreate always sets.
     */
    private void playTrack(int adapterPosition) {

        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(adapterPosition) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is turned off, and the explicit PLAY intent with TRACK_INDEX chooses the
            // track.
            audioService.setAutoPlay(false);

            // The intent is built from the bound service's own action and class, so it reaches the
            // same service instance.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", adapterPosition);
            startService(serviceIntent);

            // Nulling the title view makes updateNowPlayingUi call setTrackTitle again, because it
            // only sets the title when the view reference is null.
            trackTitleView = null;

            // When not yet bound, it binds with the same intent and returns. onServiceConnected
            // then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons stay current.
     */
    private void setTrackTitle(String trackTitle) {

        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Always false for this screen, so onServiceConnected turns auto-play off in the service.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Applied to every loaded or expanded playlist, replacing whatever repeat mode the playlist
     * carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

	/**
	 * Gives "radio_event".
	 */
	private static String getEventAction() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with this screen's path, id and modes, and sets it as the manager's
     * current playlist before starting the EXPAND service. That order matters because the manager
     * picks the playlist up from that static slot. The resource array ids tell it what to fill in,
     * and SAVE_AFTER_EXPANDING writes the JSON file afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68989_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio68989/radio_playlist_378077_396765_68989";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();

        Radio68989_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68989_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68989_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68989_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68989_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68989_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps in the playlist on later calls, then
     * scrolls to the position saved by saveListPosition. It also consumes a pending auto-play
     * request once both the playlist and the service exist.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as context, track click listener and menu listener,
        // together with this screen's row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68989));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list position lives in the activity-private preferences, separate from the audio
        // preferences file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            // Auto-play happens only when the service is idle for this screen, i.e. stopped, or
            // paused on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isCurrent). A service paused on this same playlist is left paused, and one that
                // is playing is never interrupted.
                boolean playing = audioService.isStopped() || audioService.isPaused() && !isCurrent;
                if (playing) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up whether or not it led to playback.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = audioService.isStopped() || audioService.isPaused() && !isCurrent;
                if (playing) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes. It is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins. The stored value must be a ShuffleMode name, because any other string
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        // Without a stored mode, the playlist's, the service's or SEQUENTIAL is used.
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
     * Stores the first fully visible row, plus the playlist's state and current index. A result of
     * -1 (no row fully visible, as with an empty list) is stored as 0. It runs in onPause and
     * before a refresh, and refreshAdapter reads listIndex back.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    // True when the service is playing this activity's playlist.
    private boolean isPlaybackActive() {
        // The service's playlist is compared by identity rather than by content, so another
        // screen's playlist counts as inactive.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install time, so it is always true there.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Assumes telephony when there is no TelephonyManager at all. PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, gives false.
     */
    private boolean hasTelephony() {

        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view shows the animation. If the menu is not built yet,
     * the request is recorded instead and onCreateOptionsMenu replays it.
     */
    private void updateRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a request made before the menu existed is not replayed
     * later.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. Otherwise it refreshes
     * the title (only when the title view reference was reset), the elapsed time and the
     * play/pause buttons. While playing, it restarts the one-second progress chain.
     */
    private void updateNowPlayingUi() {

        if (audioService != null && isPlaybackActive()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 shows "0:00".
                int current = audioService.getPosition();
                setCurrentTime((current != -1) ? TimeFormatter.format(current) : "0:00");

                if (audioService.isPlaying()) {

                    // Removing the pending runnable before posting keeps repeated calls from
                    // starting parallel one-second chains.
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from the static slot, so it must be set before the SAVE
     * service starts.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.action.SAVE", null, this, Radio68989_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68989_playlist.json");
        Radio68989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A negative position, such as the adapter's no-position value, is ignored.
     */
    @Override
    public void onTrackClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }
        playTrack(adapterPosition);
        getEventAction();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68989");
    }

    /**
     * The menu item id carries the adapter position and the group id carries the action, so
     * onContextItemSelected can recover both from the item. Track info (group 6) is offered only
     * when the row has an item, and ringtone only on devices with telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int adapterPosition) {

        if (playlist != null && playlist.isValidIndex(adapterPosition)) {

            AudioItem item = playlist.getItem(adapterPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(PERMISSIONS_REQUEST_SET_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(PERMISSIONS_REQUEST_SET_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the adapter position set in onCreateTrackMenu; an id of -1 goes to the
     * superclass. Every action group handled here returns true, even when its checks fail and
     * nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 are the PERMISSIONS_REQUEST_* values used in onCreateTrackContextMenu.
        switch (item.getGroupId()) {
            // Each sound action first needs WRITE_SETTINGS, then the storage permission inside
            // handleSoundPermission. The flags are checked again here because they gate the action
            // as well as the menu item.
            case PERMISSIONS_REQUEST_SET_RINGTONE:

                // Set as ringtone.

                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                    }
                }

                return true;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:

                // Set as notification sound.

                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }

                return true;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:

                // Set as alarm sound.

                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }

                return true;
            // Shares plain text through ACTION_SEND. When describeTrack gives nothing, the generic
            // listening_to text with the app name is used instead.
            case 4:

                // Share.

                if (shareEnabled) {

                    Intent shareIntent = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String desc = describeTrack(audioItem);
                            String text = desc.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : desc;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                return true;

            // Records the item before showing the progress dialog, because onPrepareDialog reads
            // trackInfoItem to choose and start the fetch.
            case 6:

                // Show info.

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;

            // Downloads a track and plays it once saved. The PLAY intent is wrapped in a
            // PendingIntent and carries the index, player type, playlist id, manager prefix, title
            // and a nested PendingIntent that reloads the playlist, so the service can play it
            // later even without this screen.
            case 11:

                // Save audio and play it once saved.

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // PendingIntent matching ignores extras, so each one gets its own request
                        // code from IdGenerator to avoid reusing an earlier intent's extras.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", p.id);
                        }

                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68989_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio68989_PlaylistManager.createLoadIntent(this, "Radio68989_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {

                            // A bound cache service takes the download call directly. Otherwise an
                            // explicit DOWNLOAD intent with the same URI and autoplay intent
                            // starts the cache service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio68989");

                            return true;
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                    }
                }

                return true;
            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent.
            case 12:

                // Start saving audio.

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                return true;
            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13:

                if (playlist != null && cacheService != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;

            // Both group ids start playback of the chosen position.
            case 14:
            case 15:

                // Start playing.

                playTrack(trackIndex);

                getEventAction();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68989");

                return true;

            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service is playing.
            case 16:

                // Pause.

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;

            case 17:

                // Stop.

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;

            // Resets a track's saved progress to 0. If the track is currently playing, the player
            // is also released. Without a cache service, only a current track is reset.
            case 18:

                // Reset.

                if (audioService != null && playlist != null) {

                    boolean isCurrentAndListed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    boolean handled = false;

                    if (isCurrentAndListed) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.releasePlayer();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    // The list is redrawn only when something changed, so rows show the cleared
                    // progress.
                    if (handled) {
                        // Register any changes against the adapter.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes the cached file through the bound service, or through an explicit DELETE
            // intent when it is not bound.
            case 19:

                // Delete saved audio.

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                return true;

            default:

                return super.onContextItemSelected(item);
        }
    }

    /**
     * Back from the system settings page: if the permission is now granted, the stored request
     * continues into the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    handleSoundPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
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
     * Handles the play, pause and stop buttons registered in onCreate and any other control whose
     * id matches.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {

                    // Start the service with a "PLAY" action.

                    audioService.setPlaylist(playlist);
                    // Play hands this screen's playlist to the service first, so pressing play
                    // takes playback over from another playlist.
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends the playlist's current index, which may be -1 when nothing is
                    // selected, or 0 when there is no playlist.
                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68989");
                }

                return;
            case R.id.pause:

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return;

            case R.id.stop:

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return;

            case R.id.prev:

                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the list is redrawn, with nothing
                // played.
                if (isPlaybackActive()) {

                    // Start the service with a "PREV" action.

                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {

                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

                return;

            case R.id.next:

                if (isPlaybackActive()) {

                    // Start the service with a "NEXT" action.

                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {

                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

                return;

            case R.id.indicator_shuffle:

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored or derived mode, and
                // announces the result in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;

            case R.id.indicator_repeat:

                // Set off -> single
                // Set single -> all
                // Set all -> off

                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Example: a playlist with repeatMode ONE_TRACK moves to ALL_TRACKS and shows the
                // repeating_all_songs toast. A null playlist or mode counts as OFF.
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

                return;

            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Register for local broadcasts from the audio service.

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar and layout come from the superclass's onCreate, which calls setContentView.
        setToolbarTitle(R.string.Radio68989_activity_title);

        // Inflates radio_controls into the music_controls stub. With NO_ID as the inflated id, the
        // inflated root keeps its own id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);

            View view = controls.inflate();

            if (view == null) {
                controls.setVisibility(View.GONE);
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

        // Every later adapter call assumes this view exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
           appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        // Track info is being restored if the dialog was showing or a fetch was pending when the
        // state was saved. The pending item alone makes restoringTrackInfo true.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The intent may ask for a specific track to auto-play once ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Starts a load or builds the playlist only when the manager is not already loading for
        // this context.
        if (!Radio68989_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68989_track_types, R.array.Radio68989_track_files);

            // Expandable playlists go through the manager, and the result arrives later as a
            // broadcast. Plain playlists are built at once from the four resource arrays and shown
            // straight away.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Only accept a cached playlist younger than a day, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {

                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio68989/radio_playlist_378077_396765_68989";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
                        .fromResources(this,
                                R.array.Radio68989_track_files, R.array.Radio68989_track_titles,
                                R.array.Radio68989_track_descriptions, R.array.Radio68989_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }
        else {

            // A load is already in progress. On a fresh start the flags are recomputed; after
            // recreation they came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68989_track_types, R.array.Radio68989_track_files);
            }

            // An expansion still running from before shows the refresh animation straight
            // away.
            if (Radio68989_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

		// Set the volume control to control the music.

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show banner ad.

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this.
        AdHelper.loadBanner(this, contentAdLayout);

        // Only the rotation at creation time is recorded.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme-based colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    /**
     * Builds each managed dialog once. The Activity then reuses it until removeDialog discards it,
     * and onPrepareDialog refreshes its contents on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_TRACK_INFO:

                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK or cancel clears the flag, so a later recreation does not
                                // bring the dialog back.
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
            // An indeterminate progress dialog stays up while the metadata task runs;
            // showTrackInfo or the metadata callback removes it.
            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets the item. Removing the
                        // dialog makes the next request build a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:

                return super.onCreateDialog(id);
        }
    }

	/**
	 * Builds the options menu and keeps or removes the share and refresh items. The refresh item
	 * is remembered so the animation can be driven later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced to always show as an action with its icon.
        if (shareMenuEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);

            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a refresh requested before
        // this point starts its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshAnimation();
            }
        }
        else {
            // Clearing the reference makes updateRefreshAnimation defer instead of acting on a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass overload to finish the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

	/**
	 * Cancels a pending metadata fetch and drops the service reference, so late callbacks see no
	 * item or service.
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
	 * Only actions that set handled skip the superclass. The shuffle items, and repeat items with
	 * no playlist, also reach super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

		switch (item.getItemId()) {

            case R.id.refresh:

                // Saves the list position before expanding, so the refreshed list scrolls back to
                // the same row.
                saveListPosition();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68989");

                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;

                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            // Menu-driven mode changes pass a null description, so no toast is shown.
            case R.id.shuffle_mode_off:

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            // Repeat items act only when a playlist exists.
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

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;

            // Builds the share text from what is playing. The service's now-playing text is used
            // unless it is the no_track placeholder, and the URI of a remote item is appended. For
            // example, "Song" with URI u gives listening_to("Song") + " u". Without a service
            // track, the playlist's current item is described, and the app name is the last
            // fallback.
            case R.id.share:

                String title = "";

                // The service's track is used even when it belongs to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Runs only when the service has no track and a playlist item is selected.
                    title = describeTrack(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;

                break;

            default:
                break;
        }

		// Unhandled items go to the superclass. The conditional only turns its answer into a plain
		// boolean.
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}

        return true;
	}

    @Override
    protected void onPause() {

        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills in the fields gathered by the
     * callbacks. For the progress dialog it chooses and starts the fetch that will later fill
     * those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Nothing is filled in unless the flag is set and the view from onCreateDialog exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // The artist, album, year, trackInfoShoutcast and description sections follow one
                // pattern: heading, divider and text all become visible for a non-empty value and
                // all become GONE otherwise. For example, stream info with statistics but no
                // artist shows only the trackInfoShoutcast section and the description.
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
                }
                else {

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
                }
                else {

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
                }
                else {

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
                }
                else {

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

                        // need to make sure the views have gone through their first layout pass.
                        // so post it
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the layout pass; scrolling
                        // before layout would be clamped to zero height. trackInfoScrollY comes
                        // from the saved state or is 0 for fresh info.
                        if (scrollView != null) {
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // With no pending item, the progress dialog is removed and an error event is logged.
            if (trackInfoItem != null) {

                final AudioItem item = trackInfoItem;

                // Live streams fetch stream statistics, unless this URL just failed. In that case
                // the dialog shows the empty info at once, without a network request.
                if (item.type.isLiveStream()) {

                    if (isNewBadHtml(item.uri)) {

                        trackInfoItem = item;

                        StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only HTTP and bad HTML errors mark the URL as failing. Other
                                // error codes leave lastBadHtml unchanged.
                                if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        // The task is kept in trackInfoTask so the progress dialog's cancel
                        // listener and onDestroy can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{ item.uri });
                        return;
                    }

                    showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }

                trackInfoItem = item;

                // Other tracks read tag metadata. A null result shows empty artist, album and year
                // with the title and description.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                };

                // Assets are opened from the app's assets, with the playlist folder as a prefix,
                // e.g. folder "f" and uri "a.mp3" open "f/a.mp3". Other items are read remotely by
                // URI.
                boolean isLocal = item.isAsset();

                if (isLocal) {

                    MetadataLoadTask metadataLoadTask = new MetadataLoadTask(listener);
                    trackInfoTask = metadataLoadTask;

                    try {
                        String localUri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            localUri = folder + "/" + localUri;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(localUri);

                        metadataLoadTask.execute(new AssetFileDescriptor[]{ afd });
                    }
                    catch (IOException x) {
                        // When the asset cannot be opened, the dialog shows title and description
                        // only. The posted runnable swaps the progress dialog for the info dialog
                        // on the main thread.
                        x.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{ item.uri });
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * On a grant, sets the sound for the stored track. A denial, or an empty result array from an
     * interrupted prompt, does nothing. The pending fields are cleared after every result,
     * including request codes this screen does not own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Check if this is the result of setting sound permission.

        switch (requestCode) {

            case PERMISSIONS_REQUEST_SET_RINGTONE:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission has been granted. Resume functionality described above.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission has been granted. Resume functionality described above.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission has been granted. Resume functionality described above.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                // The requesting permission is not this activity's concern, so let super handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED expands again, and SAVED reloads the file with the one-day
     * limit. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Check if playlist needs to be expanded and saved.

        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Radio68989_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate needs to rebuild the track info dialog or resume a pending fetch,
     * plus the title and refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view. When the dialog is not showing,
        // the previous value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * Binds both services and registers the three local receivers, each only if not already done,
     * then refreshes the UI. The UI usually stays unchanged until the audio service connects.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before binding, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag takes bindService's return value, so a failed bind is retried on the next start
        // and onStop does not try to unbind it.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // The service broadcasts carry CATEGORY_DEFAULT, and the filter requires it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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

            // Playlist manager outcomes are filtered by this screen's own action prefix.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update playback UI from service state.

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Saves an expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Radio68989_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while binding is still in progress. Both flags are reset so that onStart
        // binds again; the service itself keeps running.
        if (serviceBound || serviceBinding) {

            // Only unbind from service. Keep service running in case playing or paused.

            unbindService(audioConnection);
            // Make sure service can be re-bound in onStart().
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops cached views and stops the progress and blink timers. The time view is forced
        // visible in case a blink left it hidden.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Collapses the refresh animation and clears any deferred request.
        stopRefreshAnimation();
    }

    /**
     * A real toolbar color becomes the background of the music controls, while the border color
     * becomes the text and icon color. -1 leaves the background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int borderColor) {

        if (toolbarColor != -1) {

            // Remember the Toolbar Color.
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(borderColor);
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Applies the manager's results to this screen. A loaded or expanded playlist replaces the
     * current one, takes the default repeat mode and the stored shuffle mode, and goes to the
     * service. A missing saved copy triggers expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Preserve current stopped/paused/playing state and selected track.

                boolean audioPlaylistIsActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Whether the service may take the new playlist is decided against the old
                // playlist, before the swap: it counts as active when the service has no playlist
                // or holds the same one.
                Playlist.RepeatMode rm = getDefaultRepeatMode();
                Playlist.ShuffleMode pm = getPlaylistMode();

                // The manager hands its result over through the same static slot that
                // expandPlaylist and savePlaylist fill.
                Playlist loaded = Radio68989_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = pm;

                    // syncServicePlaylist runs before the adapter refresh, so a pending auto-play
                    // sees the service holding the new instance.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // The loaded playlist is written back to the JSON file at once.
                    savePlaylist();

                    // When the service was idle or already on this playlist, the playlist is set
                    // again directly, even if syncServicePlaylist returned early.
                    if (audioPlaylistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsDuration();
                    showsElapsedTime();

                    // Update current track title since track is still the same, or none.

                    updateNowPlayingUi();

                    // A paused track starts blinking again after the swap.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no usable saved copy, the playlist is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Preserve current stopped/paused/playing state and selected track.

                boolean audioPlaylistIsActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Same as the load branch but without saving, since expansion already saved the
                // file. The refresh animation stops even when no playlist was returned.
                Playlist.RepeatMode rm = getDefaultRepeatMode();
                Playlist.ShuffleMode pm = getPlaylistMode();

                Playlist expanded = Radio68989_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {

                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = pm;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (audioPlaylistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.Radio68989.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must be a PlaylistStatus name, because valueOf throws on
                // anything else. Only ERROR_EXPANDING stops the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");

                if (status != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:

                            stopRefreshAnimation();

                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
            isCacheEnabled();
        }
    }

    /**
     * Mirrors the service's state on screen, but only while it plays this screen's playlist;
     * broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaybackActive()) {
                // Selected track is not part of the current playlist being played - do nothing.
                return;
            }

            // The seek position defaults to 0 when the extra is missing. The seek bar is updated
            // only if the Stopped handler has found it.
            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int currentPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                }
                else {
                    showsElapsedTime();
                    int currentPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(currentPosition));
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must be a PlaybackState name for valueOf.
                String audioState = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);

                switch (state) {
                    // Stopped resets the seek bar, time and buttons and stops blinking. The title
                    // is cleared unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the now-playing UI, which restarts the one-second progress
                    // chain.
                    case Playing:
                        showsDuration();
                        showsElapsedTime();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the new title and the pause button and resets progress to
                    // "0:00" before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Update item view state.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so each row's play state indicator matches.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                showsNowPlaying();

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text received while stopped blanks the
                // title, unless the title currently reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {

                // Service errors replace the title with the message; a missing message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on storage
     * and with what the audio service is playing. The activity field must be set before execute.
     * It returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio68989 activity;

        @Override
        protected final Object doInBackground(Object[] noArgs) {

            // Playlist and service are read once from the activity, so the whole pass works on one
            // snapshot of the two references.
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;

            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {

                // Read-only storage still counts as ready, because cached files only need to be
                // readable.
                String storageState = Environment.getExternalStorageState();
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {

                    // When the service plays another playlist, the current item is the empty item,
                    // so no row here counts as current.
                    boolean sameAsAudioPlaylist = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
                    AudioItem currentItem = (sameAsAudioPlaylist) ? currentService.getCurrentItem() : AudioItem.empty();

                    int n = currentPlaylist.size();

                    // Cancellation is checked before each item, so onStop can end a long pass
                    // early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            boolean sameAsCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // A record marked cached whose file is missing, or whose storage
                                // is not ready, falls back to streaming.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // Fall back to streaming - ensure cache item is reverted.
                                        activity.cacheService.setItemCached(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached if its file is present
                                    // and is reset to NONE otherwise; either way the list needs a
                                    // redraw.
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only while downloadAllowed, and only for
                                // downloadable tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start queued cache operation.
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAsAudioPlaylist || !sameAsCurrentItem)) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, depending on the source, and PAUSED while paused.
                            if (sameAsAudioPlaylist && sameAsCurrentItem) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (currentService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a bound audio service, only the file checks run and no play states
                    // are touched.
                    int n = currentPlaylist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // A cached record with its file present needs no change, so the
                                // item is skipped without marking a change.
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Fall back to streaming - ensure cache item is reverted.
                                    activity.cacheService.setItemCached(fromUri, false);
                                }
                                else {
                                    // Records that are neither cached nor DOWNLOADED are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so it can pass through the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            // A cancelled pass, or one with no changes, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // use a separate blinker class because it is possible for the time to be updated
    // right after it is invisible
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible; BlinkTimer decides the tick
        // timing. onStop and the Playing, Stopped and Preparing states stop it, and they leave the
        // view visible.
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the elapsed time, and the seek bar if found, then posts itself again one second
     * later while the service is playing. The chain ends on its own when playback stops. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                // The chain runs on whichever view is present, the seek bar when it has been
                // found, otherwise the time view.
                if (seekBar != null) {

                    int current = audioService.getPosition();

                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(formatTime(current));
                    }
                    else {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {

                    showsElapsedTime();

                    int current = audioService.getPosition();

                    if (current != -1) {
                        setCurrentTime(formatTime(current));
                    }
                    else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }

    };

    /**
     * Connects this screen to the audio service. It gets the instance through the binder's weak
     * reference, refreshes the UI, and then decides whose playlist the service uses.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Cast the IBinder and get the service instance from its weak reference.

            ServiceBinder binder = (ServiceBinder) service;

            // The weak reference's get() may return null, so later steps check audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            showsElapsedTime();

            updateNowPlayingUi();

            // A paused track of this playlist starts blinking as soon as the connection is made.
            if (audioService != null && isPlaybackActive()) {

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Check for any updates.
            if (playlist != null && audioService != null) {

                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this screen's playlist with
                // auto-play off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance so its current index and state show in the list. A
                    // different non-empty playlist in the service is left untouched.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                isCacheEnabled();

                // A pending auto-play is consumed here if refreshAdapter has not done so already.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared. The audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, points it at its data files, and starts a CacheSyncTask to
     * reconcile its records with storage and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Cast the IBinder and get the service instance from its weak reference.

            ServiceBinder binder = (ServiceBinder) service;

            // Unlike the audio connection, the result of get() is used at once, without a null
            // check.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio68989_cache.dat");
            isCacheEnabled();
            // A new task is started on every connection, and onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio68989.this;
            cacheTask.execute();
        }

        // Only the flag and the metadataTask reference are cleared; the cacheService reference
        // stays.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            metadataTask = null;
            isCacheEnabled();
        }
    };
}
