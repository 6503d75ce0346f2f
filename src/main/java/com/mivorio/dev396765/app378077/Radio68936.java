/*
 * Drives a radio-style playlist screen. It builds or loads a playlist of tracks and shows it in a
 * RecyclerView. Play, pause, stop, next and previous are sent to a bound AudioService as start
 * intents that carry a track index. Loading, saving and expanding the playlist run in
 * Radio68936_PlaylistManager, which reports back through local broadcasts; PlaylistManagerReceiver
 * turns these into a new playlist, a sync with the service and a list refresh. onStart binds the
 * audio and cache services and registers the receivers, and onStop unbinds and unregisters them,
 * so the service fields can be null at many points and most methods check for that. Per-track
 * context-menu groups lead to track-info dialogs, cache downloads, sharing, and ringtone setting
 * gated by two permission steps.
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

public class Radio68936 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and it stays
     * apart from codes 1 to 3, which the runtime storage-permission request uses as ringtone
     * action types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each one and onPrepareDialog
     * fills it in before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last swatch colour from onToolbarSwatchReady, which also paints it onto the playback
     * controls.
     */
    private int toolbarColor;
    /**
     * Hold the ringtone action type (1 to 3) and the track position while a permission dialog,
     * permission request or settings screen is open. -1 means nothing is pending. Every deny,
     * cancel or completion path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick second message replaces the first instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text. applyControlColors
     * replaces the starting value with the theme's primary colour or the toolbar text colour.
     */
    private int currentColor = 0xdfffffff;
    /**
     * Accent colour derived from currentColor by applyControlColors; it falls back to currentColor
     * when the toolbar theme attribute cannot be resolved.
     */
    private int alternateColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind again before the connection
     * arrives, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by onCreateTrackMenu and onContextItemSelected. Only share starts
     * enabled, so the ringtone, notification and alarm menu entries appear only if these fields
     * are changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility the next blinker tick applies to the time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    /**
     * Created when the activity is constructed, so it posts to the main thread; task callbacks use
     * it to touch dialogs safely.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and restored in onCreate,
     * so the title survives recreation even while the title view is missing.
     */
    private String statusText;
    /**
     * The playlist this screen shows. It may be replaced by the service's instance in
     * onServiceConnected or by the manager's instance in PlaylistManagerReceiver, so it can end up
     * being the same object the service plays from.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * View inflated for the track-info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset into trackInfoScrollY, which is restored after layout.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Track-info texts shown by the info dialog. populateTrackInfo fills them or onCreate restores
     * them. An empty or null value hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched and the task doing it. Both are cleared when the result
     * dialog is posted, when the progress dialog is cancelled, or when the asset cannot be opened.
     */
    AudioItem pendingItem;
    TrackInfoTask2 infoTask;
    /**
     * Compared against an item uri by isNewBadHtml. It is volatile because info tasks may read it
     * off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * once, either in refreshPlaylistView or when the service connects.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager rather than built directly. This switches on saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingFirstTrack;
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * Set when stopRefreshAnimation runs before the options menu exists. onCreateOptionsMenu then
     * repeats the call once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and it is saved so a recreated activity can reopen the dialog with the saved
     * texts.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private TrackInfoTask loadTask;
    /**
     * Background pass that reconciles cache entries with files on disk. cacheConnection starts it,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Polls the service once a second. It shows the position as formatted time (a position of -1
     * shows "0:00") and moves the seek bar when one exists. It posts itself again on whichever
     * view it updated, but only while the service reports playing, so pausing or stopping ends the
     * loop without an explicit cancel. onStop removes any pending post.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                    // Reposting only while playing makes the updater stop by itself after a pause
                    // or stop; updatePlaybackUi restarts it.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title the form is "title (album, artist, year)
     * uri", and empty parts are left out. For example, title "Song", no album, artist "X" and year
     * "1999" give "Song (X, 1999)", plus " <uri>" when the item has one. Without a title only the
     * uri is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // With no title only the uri is used, and the remote-uri suffix below is not added, so
            // the uri cannot appear twice.
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    nowPlaying = audioItem.uri;
            } else {
                nowPlaying = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the non-empty parts go inside the parentheses, joined with ", ". For
                // example, album "A" with year "2001" and no artist gives " (A, 2001)", and artist
                // alone gives " (X)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }
                // Remote items get their uri appended after the details, separated by one space,
                // so a title "Song" with no details becomes "Song <uri>".
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can detect it and fall
        // back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }
    /**
     * Starts SetRingtoneService for the track at position. ringtoneType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because
     * getRingtoneTypeName throws on other values when it builds the live-stream or no-storage
     * message. The request is refused with a toast when external storage is not mounted, there is
     * no playlist, the index is invalid or the item is a live stream. TYPE_RINGTONE is also refused on
     * devices without telephony.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null, which leads to the
                // could-not-get-item toast rather than an exception.
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // allowed on devices without it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type as extras. The folder is passed because item uris may
                    // be relative to it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a message through the shared Toast, creating it on first use with empty text. Null or
     * empty messages are ignored, which lets setShuffleMode and setRepeatMode pass null to stay
     * silent.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Runs ringtone action type 1 (ringtone), 2 (notification) or 3 (alarm) for the track at
     * position once WRITE_EXTERNAL_STORAGE is granted; type 3 maps to TYPE_ALARM. While
     * permission is missing, the type doubles as the permission request code so
     * onRequestPermissionsResult can tell which action to resume.
     */
    private void requestRingtoneAction(final int type, final int position) {
        // The action is stored before any dialog or request, because the rationale dialog's button
        // and onRequestPermissionsResult both run later and read these fields.
        pendingRequestCode = type;
        pendingTrackIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            // When the system advises a rationale, a confirm dialog explains the request first.
            // Only its OK button goes on to the real permission request, and cancel or dismiss
            // clears the pending action.
            if (shouldShowRequestPermissionRationale) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the action type here, so it
                                // becomes the request code that onRequestPermissionsResult maps
                                // back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio68936.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(title, dialogClickListener, cancelListener);
            } else {
                // The action type doubles as the request code; for example, type 2 comes back as
                // requestCode 2 and becomes TYPE_NOTIFICATION.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held, so the action runs right away. Types outside 1 to 3 do
            // nothing, and the pending fields are cleared in every case.
            switch (type) {
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the user to allow writing system settings before a ringtone action can run. OK opens
     * the system screen for this package with REQUEST_WRITE_SETTINGS, and the stored type and
     * position stay pending so onActivityResult can resume through requestRingtoneAction. Cancel,
     * dismiss or any other button clears the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        // The result arrives in onActivityResult, which checks canWriteSettings
                        // again instead of relying on the result code.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(title, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, clickListener).setNegativeButton(R.string.cancel_button, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called when an info task finishes. The task and pending item are cleared at once so a later
     * cancel does nothing, while the dialog work is posted to the main-thread handler because the
     * caller may be on another thread.
     */
    void showTrackInfoDialog(AudioItem audioItem, TrackMetadata2 streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one with a new cancel listener. The scroll offset is reset so
                    // a new result opens at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the uri passed isNewBadHtml, that is,
                    // whether it was non-null and different from lastBadHtml.
                    boolean validStreamInfo = isNewBadHtml(audioItem.uri);
                    Analytics.trackEvent("Radio", "Show Track Info", validStreamInfo ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    /**
     * Fills the dialog fields from the item and optional stream info. A null stream info, or the
     * shared empty instance compared by identity, gives only the item title and an empty stream
     * section. Otherwise a non-empty song title is placed under the item title after two line
     * separators, and the stream section lists status, current and unique listeners, peak, maximum
     * and bitrate, one per line.
     */
    private void populateTrackInfo(AudioItem audioItem, TrackMetadata2 streamInfo) {
        String shoutcast = "";
        if (streamInfo == null || streamInfo == TrackMetadata2.getEmptyStreamInfo()) {
            trackTitle = audioItem.title;
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackTitle = audioItem.title;
            }
            // A non-zero status counts as online and zero as offline.
            shoutcast += getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections
        // for every track shown through this path.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the
     * service's cached path exists. Without the service it reports false, which CacheSyncTask
     * treats as a missing file.
     */
    private boolean isCachedFile(String filePath) {
        boolean isCached = false;
        if (audioCacheService != null && filePath != null && filePath.length() > 0) {
            String cachedPath = audioCacheService.getCachedPath(filePath);
            File cachedFile = new File(cachedPath);
            isCached = cachedFile.exists();
        }
        return isCached;
    }
    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri passes.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Finds the time view on first use and caches it. Missing views are tolerated, because the
     * controls come from a ViewStub that may not have inflated.
     */
    private void setCurrentTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * statusText is recorded before the view lookup, so the text is kept for instance state even
     * when the title view does not exist yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Refreshes title, time and buttons only when the service holds this screen's playlist;
     * otherwise the controls keep whatever they showed.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when titleView is null. playTrack and onStop null it
                // on purpose, so this is the point where the now-playing text is picked up again.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String currentPosition;
                if (position != -1) {
                    currentPosition = TimeFormatter.format(position);
                } else {
                    currentPosition = "0:00";
                }
                setCurrentTimeText(currentPosition);
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // The updater is removed before it is posted, so repeated calls leave
                        // exactly one pending tick instead of several that would fire more often
                        // than once a second.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updateControlButtons(playing);
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping the
     * playlist in later. It then scrolls to the row saved under "listIndex". Finally it runs any
     * pending auto-play: the requested track, or track 0 for pendingFirstTrack, plays only when
     * the service is stopped, or paused on a different playlist, so it never interrupts this
     * playlist's own paused track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68936);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentPosition);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played, so a later refresh
                // cannot start it unexpectedly.
                autoPlayTrack = -1;
            } else if (pendingFirstTrack) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before pendingFirstTrack is cleared; it
                // only changes when a pending request was actually checked.
                return;
            }
            pendingFirstTrack = false;
        }
    }
    /**
     * Plays the row at position. It marks the row current in the playlist, gives the playlist to
     * the service as player type 3 with auto-play off, and starts the service's play action with
     * the index. If the service is not bound yet it binds with the same intent, and
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed now. Nothing is sent when
     * the adapter has no item there or the service is missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adaptor = recyclerView.getAdapter();
        AudioItem item = null;
        if (adaptor != null) {
            item = (AudioItem) ((AudioListAdapter) adaptor).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null; // force update of track info
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Keeps the service's position when a newly loaded copy of the playlist arrives. If the
     * service's playlist is the same playlist but not a match for the new one, the current track
     * is located in the new copy: first the service's own index when its item equals the current
     * item, then the current item by value, then by uri. The index is applied when valid, and the
     * playback state is copied. A service on a different playlist is left alone and keeps its own
     * playlist.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers pass the playlist field itself, so this.playlist and the argument refer
                // to the same newly loaded object.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            trackIndex = -1;
                            AudioItem current = audioService.getCurrentItem();
                            if (current != null) {
                                trackIndex = playlist.indexOf(current);
                                if (trackIndex == -1) {
                                    trackIndex = playlist.indexOfUri(current.uri);
                                }
                            }
                        }
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    } else {
                        return;
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves the current playlist to the JSON file through the playlist manager. The playlist is
     * handed over through the manager's static setter before the start intent; the intent carries
     * only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.action.SAVE", null, this, Radio68936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68936_playlist.json");
        Radio68936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum allowed age in
     * milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver rebuild the playlist through reloadPlaylistFromFile.
     */
    private void loadPlaylistIfFresh(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.action.LOAD", null, this, Radio68936_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68936_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Rebuilds the playlist from the track resource arrays through the manager's EXPAND action. A
     * playlist with the same path, id and modes as in onCreate is handed to the manager first, and
     * the resource ids travel as extras with a request to save once expanding is done.
     * PLAYLIST_EXPANDED then delivers the result to PlaylistManagerReceiver.
     */
    private void reloadPlaylistFromFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68936_PlaylistManager.class);
        String storageKey = "Radio68936/radio_playlist_378077_396765_68936";
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = storageKey;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Radio68936_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68936_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68936_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68936_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68936_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68936_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Marks the refresh as in progress: the refresh item's action view is expanded, or
        // expanding is deferred until the menu exists.
        stopRefreshAnimation();
    }
    /**
     * Ends the in-progress state by collapsing the refresh item's action view, and clears the
     * deferred flag so a later menu creation does not expand it again.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void stopRefreshAnimation() {
        // With no menu item yet, the flag tells onCreateOptionsMenu to call this again once the
        // refresh item is available.
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    /**
     * True when the service holds the same playlist as this screen, even if it is stopped or
     * paused; it does not mean audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex" for
     * refreshPlaylistView. It also stores the playlist's playback state and current index. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int p = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (p == -1) {
                p = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", p);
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
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, apart from the activity's
     * own preferences used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    // The stored mode comes first; without one, the playlist's, then the service's, then sequential.
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // The stored text must be a ShuffleMode constant name, because valueOf throws on any other
        // value; setShuffleMode always writes a name.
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
     * Applies the shuffle mode to both this screen's playlist and the service's, which may be the
     * same object. It saves the mode under PLAYLIST_MODE so getPlaylistMode and later loads pick
     * it up, and toasts the message when one is given.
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the repeat mode on the service and the local playlist and saves it under REPEAT_MODE.
     * The playlist receiver still resets loaded playlists to OFF, so the saved value does not
     * carry into a freshly loaded playlist there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Blinks the time text while paused; the blinker runnable flips its visibility on each tick.
     */
    private void startTimeBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stopping may catch the blink mid-cycle with the text hidden, so the text is set visible
     * again explicitly.
     */
    private void stopTimeBlink() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position is ignored; otherwise the row plays through playTrack and a play event
     * is logged.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68936");
    }

    /**
     * Builds the per-track menu. The group id selects the action and the item id carries the row
     * position, which onContextItemSelected decodes. The info entry needs a real item, ringtone
     * also needs telephony, and the other entries follow their feature flags.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68936_activity_title);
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
     * Parent activity class names come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again instead.
     * When the permission is now held and an action is pending, it resumes through
     * requestRingtoneAction, which may still ask for storage permission. When the permission is
     * still missing, the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop only send the service action. Previous and
     * next go through the service when it is on this playlist; otherwise they move the local
     * selection and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles through its modes, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68936");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                // When the service plays another playlist or none, previous and next only move
                // this playlist's current index, so the service's playback is not disturbed.
                if (id == R.id.prev) {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // The current repeat mode is read from the playlist, or taken as off without one.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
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
    }

    /**
     * Dispatches a context-menu choice. The item id is the row position and the group id the
     * action: 6 info, 1 to 3 ringtone types, 4 share, 11 download and play, 12 queue download, 13
     * cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete cached
     * copy. An id of -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is only recorded here. Showing the progress dialog triggers
                            // onPrepareDialog, which starts the matching info task for
                            // pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a track and plays it when done. A play intent for AudioService carries
                // the index, playlist id, manager prefix, title, and a PendingIntent that reloads
                // the saved playlist file. It is wrapped in a PendingIntent and passed to the
                // cache service directly, or through a DOWNLOAD start intent when the service is
                // not bound. Live streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68936_PlaylistManager.getFullPackageName());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio68936_PlaylistManager.createLoadIntent(this, "Radio68936_playlist.json");
                            // Each PendingIntent takes a fresh request code from IdGenerator, so
                            // the system does not treat it as matching an earlier one and reuse
                            // that one's extras.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(serviceIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio68936");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without auto-play, either directly or through a DOWNLOAD start
                // intent with AUTOPLAY false when the cache service is not bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Ringtone actions first need permission to write system settings and then storage
                // permission. Without the first, the settings screen is offered and
                // onActivityResult resumes the chain.
                case 1:
                    if (ringtoneEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtoneAction(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtoneAction(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtoneAction(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                // Shares the chosen track as plain text. When buildNowPlayingText gives nothing,
                // for example an item without title or uri, the text names the app instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                    break;

                case 14:
                case 15:
                    playTrack(id);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68936");
                    break;

                // Pause and stop apply only to the row the service is currently on within this
                // playlist; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean isPlayable = playlist.isCurrentIndex(id);
                        if (isPlayable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean isPlayable = playlist.isCurrentIndex(id);
                        if (isPlayable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets a track's saved progress to 0. If it is the service's current track, the
                // player is released first, and the list is redrawn. With no cache service bound,
                // a non-current track is left unchanged.
                case 18:
                    boolean updateAdapter = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                            if (adaptor != null) {
                                adaptor.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the choice is consumed but
                // does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: controls stub and buttons, list, then restored state, then the
     * launching intent's auto-play index, then the playlist, ads, display rotation and colours.
     * The restored flags must come before the playlist step, because showingTrackInfo and a
     * pending info item force a zero maximum age on the saved-file load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68936_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout. If inflating returns
            // nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter updates do not re-measure
        // the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean needFreshPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at recreation counts as needing a fresh playlist, so the
            // saved file is loaded with a maximum age of 0 below.
            if (pendingItem != null)
                needFreshPlaylist = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstTrack = false;
        // When the manager is not already expanding, an expandable playlist is loaded from its
        // saved file and arrives later by broadcast. A plain one is built from the resource arrays
        // and shown at once. When the manager is busy, the existing job is left to finish, and the
        // refresh item shows progress if it is loading or expanding.
        if (!Radio68936_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68936_track_types, R.array.Radio68936_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; the zero case applies when track
                // info is on screen or was being fetched.
                long maxPlaylistAge = (showingTrackInfo || needFreshPlaylist) ? 0 : 86400000L;
                loadPlaylistIfFresh(maxPlaylistAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio68936/radio_playlist_378077_396765_68936";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio68936_track_files, R.array.Radio68936_track_titles, R.array.Radio68936_track_descriptions, R.array.Radio68936_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a first launch computes expandability here; after recreation the restored
            // values stay.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68936_track_types, R.array.Radio68936_track_files);
            }
            if (Radio68936_PlaylistManager.isLoadingOrExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
        // -1 asks applyControlColors to take the theme's primary colour.
        applyControlColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates a fresh view and keeps it in
     * trackInfoView; both its OK and cancel paths clear showingTrackInfo so it is not restored
     * later. The progress dialog's cancel stops the running info task and removes itself, so the
     * next request rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable playlists. A progress display that was
        // requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                stopRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Tints play, pause, stop, the title and the time with one colour. -1 means the theme's
     * primary colour; if the toolbar theme attribute cannot be resolved, the previous currentColor
     * stays. alternateColor becomes the theme's accent derived from it, or equals currentColor
     * without a theme.
     */
    private void applyControlColors(int controlColor) {
        int color = controlColor;
        if (color == -1) {
            int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int themeId = ThemeUtils.getThemeStyle(this, attrId);
                color = ThemeUtils.getPrimaryColor(themeId);
                currentColor = color;
            }
        } else {
            currentColor = color;
        }

        alternateColor = currentColor;
        int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            int themeId = ThemeUtils.getThemeStyle(this, attrId);
            alternateColor = ThemeUtils.getAccentColor(themeId, currentColor);
        }

        ImageView ivo = (ImageView) findViewById(R.id.play);
        if (ivo != null)
            ivo.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

        ivo = (ImageView) findViewById(R.id.pause);
        if (ivo != null)
            ivo.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

        TextView tvo = (TextView) findViewById(R.id.track_title);
        if (tvo != null)
            tvo.setTextColor(currentColor);

        tvo = (TextView) findViewById(R.id.time_current);
        if (tvo != null)
            tvo.setTextColor(currentColor);

        ivo = (ImageView) findViewById(R.id.stop);
        if (ivo != null)
            ivo.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * A delayed ad load puts the banner into the same content layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }
    /**
     * Cancels any running info task and drops the item and service references, so late results
     * have nothing left to act on.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist and report unhandled without one.
     * Shuffle items always set the mode and then still pass the item to the superclass. Share,
     * refresh and stop are handled here, goto_current_track only shows a toast, and anything
     * unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // The service's now-playing text is preferred unless it is empty or the no-track
                // string; a remote item's uri is appended after one space. Without a service
                // track, the text comes from this playlist's current item, and failing both, from
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the reload, so refreshPlaylistView scrolls
                // back to the same row when the rebuilt playlist arrives.
                savePlaybackPosition();
                reloadPlaylistFromFile();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68936");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state whenever the screen leaves the foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Fills each managed dialog just before it shows. The info dialog shows or hides the heading,
     * rule line and text of each section (artist, album, year, stream, description) according to
     * whether its field is non-empty. The progress dialog starts the task that fetches info for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows the no-title string, so the title line
                        // never appears blank.
                        String title = getString(R.string.track_has_no_title);
                        if (trackTitle != null && trackTitle.length() > 0)
                            title = trackTitle;
                        tv.setText(title);
                    }

                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted because the scroll view has no measured
                                // content until layout; scrolling right away would be clamped to 0
                                // and lose the saved offset.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams fetch stream info unless isNewBadHtml rejects the uri, in which
                    // case the dialog opens at once with the shared empty info. Other items load
                    // metadata from an asset file descriptor or from the remote uri, each
                    // reporting through a listener that ends in showTrackInfoDialog.
                    boolean isStream = audioItem.type.isLiveStream();
                    if (isStream) {
                        boolean validStreamInfo = isNewBadHtml(audioItem.uri);
                        if (validStreamInfo) {
                            pendingItem = audioItem;
                            Radio68936LoadListener listener = new Radio68936LoadListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfoDialog(audioItem, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        pendingItem = audioItem;
                        Radio68936MetadataCallback listener = new Radio68936MetadataCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(listener);
                            infoTask = metadataLoadTask;
                            AssetFileDescriptor afd = null;
                            try {
                                String name = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set;
                                // without a playlist the name is used as it is.
                                if (folder != null && !"".equals(folder))
                                    name = folder + "/" + name;
                                afd = getAssets().openFd(name);
                                metadataLoadTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException io) {
                                io.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio68936ErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example when the dialog is prepared after the
                    // item was already cleared, only a toast is posted and the error is logged.
                    if (handler != null)
                        handler.post(new Radio68936ToastRunnable(this));
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone action types from requestRingtoneAction, and 3 maps to
     * TYPE_ALARM. Other codes go to the superclass. The pending fields are cleared in every
     * case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type = -1;
        switch (requestCode) {
            case 1:
                // An empty result array, which the system returns when the request is interrupted,
                // counts as a denial just like a negative result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    type = RingtoneManager.TYPE_RINGTONE;
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    type = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    type = RingtoneManager.TYPE_ALARM;
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (type != -1) {
            startSetRingtoneService(pendingTrackIndex, type);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable playlists. Ads are reset, and the playlist is refreshed according
     * to the manager's status: an expanded one is rebuilt from resources, and a saved one is
     * reloaded if it is less than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68936_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                reloadPlaylistFromFile();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfFresh(86400000L);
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
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The info dialog's scroll offset is
     * read from its scroll view only while the dialog is showing; otherwise the last stored offset
     * is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is already pending, and binds the cache
     * service. It registers the three local receivers, each once, since onStop nulls them. Then it
     * refreshes the controls, which does nothing until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's result, so a failed bind is never unbound in onStop.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it. The cache sync is cancelled, both services are unbound, and the receivers are
     * unregistered and nulled so onStart registers fresh ones. Progress and blink are stopped. The
     * title view is dropped so the next updatePlaybackUi rewrites the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isSaving = Radio68936_PlaylistManager.isSavingOrExpanding(this);
            if (!isSaving)
                savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet, since
        // bindService was already called.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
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

        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        stopTimeBlink();

        titleView = null;
        seekBar = null;
        startRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found, so the controls background stays as it was. The text
     * colour always goes to applyControlColors, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Builds the analytics key by lower-casing the type and adding "_event", giving "radio_event".
     */
    private static String getEventKey() {
        String key = "Radio".toLowerCase() + "_event";
        return key;
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, and only while the service plays this
     * screen's playlist. A state change updates buttons, title, time and blinking, then redraws
     * the list so row indicators follow. Position broadcasts set the seek bar and time,
     * now-playing text sets the title, and error broadcasts show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateId = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws on a
                // missing or unknown value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateId);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopTimeBlink();
                        // On stop the title is cleared unless it already reads the no-track
                        // string, so that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        updateControlButtons(false);
                        startTimeBlink();
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);

                        stopTimeBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                if (adaptor != null)
                    adaptor.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as "0:00".
                    int progress = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String txt = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (txt == null || txt.length() == 0) {
                    txt = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        txt = "";
                }
                setTrackTitle(txt);

            } else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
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
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * repeat OFF and the stored shuffle mode, sync it with the service and redraw the list.
     * NOT_LOADED falls back to rebuilding from resources, and an expanding error ends the refresh
     * display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist: it is true when the service has no playlist or was
                // playing that one, and the new copy is then handed to the service.
                boolean isPlaylistServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio68936_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved again right away, so the file reflects the
                    // modes just applied.
                    savePlaylistToFile();
                    if (isPlaylistServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist resumes the time blink, since the UI was
                    // just refreshed from scratch.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylistFromFile();
            } else if ("com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio68936_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (isPlaylistServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion has finished, so the refresh item's action view is collapsed.
                startRefreshAnimation();
            } else if (!"com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app378077.Radio68936.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;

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
     * Background pass, started from cacheConnection, that brings cache entries in line with files
     * on disk and with the service. The activity field must be set before execute, since
     * doInBackground reads the activity's playlist and services from the worker thread. It returns
     * whether any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio68936 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isCacheDirty = false;
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only media still counts, because the pass only checks that cached files
                // exist.
                boolean haveStorage = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean isServicePlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    // For another playlist a placeholder empty item is used, so no row matches the
                    // service item.
                    AudioItem serviceItem = isServicePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // haveCachedFile is true only with readable storage and the
                                // file present. A cached entry without it is marked uncached. A
                                // DOWNLOADED entry becomes cached with it, or goes back to NONE
                                // without it.
                                if (cacheItem.cached) {
                                    // A cached entry whose file is missing, or whose storage is
                                    // unavailable, is marked uncached. A DOWNLOADED entry becomes
                                    // cached when its file exists and goes back to NONE otherwise;
                                    // either way that entry counts as a change.
                                    boolean haveCachedFile = (haveStorage && activity.isCachedFile(cacheItem.fileName));
                                    if (!haveCachedFile) {
                                        isCacheDirty = true;
                                        activity.audioCacheService.setItemCached(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveCachedFile = (haveStorage && activity.isCachedFile(cacheItem.fileName));
                                    isCacheDirty = true;
                                    if (haveCachedFile)
                                        activity.audioCacheService.setItemCached(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are queued again when the network allows
                                // downloads. PLAYING or STREAMING entries that are not the
                                // service's current item are set to STOPPED, since only one track
                                // can really be in that state.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isServicePlaylist || !isServiceItem) {
                                        isCacheDirty = true;
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The service's current item gets its live status written even when it
                            // had no cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (isServicePlaylist && isServiceItem) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    isCacheDirty = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    isCacheDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run; playback states are left as
                    // stored.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean haveCachedFile = (haveStorage && activity.isCachedFile(cacheItem.fileName));
                                    if (!haveCachedFile) {
                                        isCacheDirty = true;
                                        activity.audioCacheService.setItemCached(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveCachedFile = (haveStorage && activity.isCachedFile(cacheItem.fileName));
                                    isCacheDirty = true;
                                    if (haveCachedFile)
                                        activity.audioCacheService.setItemCached(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService radioCache = activity.audioCacheService;
            }
            return new Boolean(isCacheDirty);
        }
        @Override
        protected final void onPostExecute(Object aNull) {
            Boolean isCacheDirty = (Boolean) aNull;
            // The list is redrawn only for an uncancelled pass that changed something and while
            // the list still exists.
            if (!isCancelled() && isCacheDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adaptor = activity.recyclerView.getAdapter();
                if (adaptor != null)
                    adaptor.notifyDataSetChanged();
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connect, takes the service from its binder and refreshes the controls, blinking if it is
     * paused on this playlist. If the service holds a non-empty copy of the same playlist, this
     * screen adopts that object so both share one playlist. If the service's playlist is empty or
     * missing, it is given this one. Then any requested auto-play track, or track 0 for
     * pendingFirstTrack, is played and the request cleared.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // called when the connection is made
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startTimeBlink();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different non-empty playlist is neither replaced nor
                // adopted, so its playback continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adaptor = (AudioListAdapter) recyclerView.getAdapter();
                        if (adaptor != null) {
                            adaptor.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service, points it at its data files and starts a CacheSyncTask
     * to reconcile entries. Each connection starts a new task, and onStop cancels the current one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // called when the connection is made
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68936_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio68936.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; startTimeBlink and
     * stopTimeBlink control the timer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Before API 23 the permission is granted at install, so the check is skipped and true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }
    /**
     * Resets the seek bar, looked up on first use, and the time text to 0 for a stopped player.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    /**
     * Shows pause only when the caller reports playing and the service is on this playlist;
     * otherwise play is shown. A service playing another playlist therefore still shows play here.
     * The stop button is never hidden.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlaylistPlaying())
            playing = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as a device without it.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
