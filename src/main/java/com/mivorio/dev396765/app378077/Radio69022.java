/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, mirroring
 * its state in a bar of buttons, a time label and a title. The playlist is built from string-array
 * resources or, when those are expandable, loaded, expanded and saved by a playlist-manager
 * service that answers through local broadcasts. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes these and saves an expandable playlist. Row context
 * menus set ringtones after a permission chain, share, manage cached downloads and open a
 * track-info dialog. CacheSyncTask reconciles cache records with files on disk.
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

import com.mivorio.dev396765.app378077.AudioListAdapter.TrackClickListener;
import com.mivorio.dev396765.app378077.AudioListAdapter.TrackMenuListener;
import com.mivorio.dev396765.app378077.AudioService.PlaybackState;
import com.mivorio.dev396765.app378077.Playlist.AdvanceReason;
import com.mivorio.dev396765.app378077.Playlist.PlaylistSource;
import com.mivorio.dev396765.app378077.Playlist.RepeatMode;
import com.mivorio.dev396765.app378077.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * listener for the list. refreshList passes this activity three times to the AudioListAdapter
 * constructor, so row taps arrive in onTrackClick and menu creation in onCreateTrackMenu.
 */
public class Radio69022 extends MivorioActivity implements
        View.OnClickListener,
        TrackClickListener, TrackMenuListener
{
    //region Constant Fields
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by all instances of this activity. isParentReachable asks
     * it with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    //endregion

    //region Instance Fields
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText" and reapplied in onCreate. The receivers compare it with the no_track
     * string to decide whether the title should be blanked.
     */
    private String statusText;

    /**
     * Set from the binder's serviceRef in playerConnection.onServiceConnected and cleared in
     * onDestroy. It stays null until the first connection, so callers check it before use or go
     * through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are created and registered with the local broadcast manager in
     * onStart, then unregistered and set back to null in onStop. The null checks in onStart keep a
     * second onStart from registering a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache service returns true, and again when it connects. onStop
     * unbinds only while this is true, then clears it.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, set in cacheConnection.onServiceConnected. When it is null, the
     * context-menu cache actions send intents to AudioCacheService instead of calling it directly,
     * and cachedFileExists returns false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Running cache reconciliation task, started on each cache-service connection and cancelled in
     * onStop so it does not outlive the binding.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState while
     * the dialog shows, reset to 0 when new info arrives in showTrackInfo, and reapplied by a
     * posted scrollTo in onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The title, album, artist, year, status and description strings shown by the track-info
     * dialog. applyTrackInfo writes them, onPrepareDialog reads them, and each is carried across
     * recreation under its own Bundle key. A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before dialog 3 opens, cleared in
     * showTrackInfo, on cancel, on an asset open failure and in onDestroy, and saved under
     * "GettingTrackInfo" so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * Lookup task currently running for the track-info dialog. The progress dialog's cancel
     * listener and onDestroy cancel it with interruption allowed.
     */
    TrackInfoTask2 infoTask;
    /**
     * Compared with a live stream's uri in isNewBadHtml to decide whether a stream lookup runs. It
     * is saved and restored with the instance state. Being volatile, a write on one thread is seen
     * by a later read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onRestart and onStop talk to the manager, and it is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a playlist and the audio service are available.
     * onCreate sets it false, and refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, held only while needRefreshAction keeps it in the menu. It is null
     * before onCreateOptionsMenu runs and after the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved under "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be the same object the audio service holds when
     * onServiceConnected adopts the service's copy, so mode changes on it reach the service too.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask loadTask;
    /**
     * Looked up lazily when a Stopped state arrives and cleared in onStop. progressUpdater and the
     * position receiver update it only when it is non-null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app-name resource has not been resolved yet. onCreate resolves it once, and it
     * is used for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * -1 means no request is pending. The values 1, 2 and 3 stand for ringtone, notification and
     * alarm; they match the context-menu group ids and are used as the permission request codes.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that the pending ringtone request applies to, or -1. It is read again after the
     * write-settings screen or the permission dialog returns.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so that a new message replaces the text of the toast already shown
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Fallback tint for the control icons and texts. applyToolbarColor replaces it with the
     * theme's primary color or the palette swatch.
     */
    private int defaultToolbarColor = 0xdfffffff;
    /**
     * Accent tint derived from the toolbar theme in applyToolbarColor, falling back to
     * defaultToolbarColor.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is undone as well.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * The ringtone, notification and alarm flags start false, so onCreateTrackMenu adds no item
     * for those groups unless they are changed. onContextItemSelected checks the same flags again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Starts true, so the share item is added to each row menu.
     */
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-shown action; otherwise the
     * item is removed.
     */
    private boolean shareMenuShown = true;

    /**
     * Phase of the time-label blink. It is flipped on each tick, so the label alternates between
     * visible and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so its posts run on that same thread.
     * showTrackInfo and the lookup error paths post their dialog and toast work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Index taken from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. The
     * first of refreshList or onServiceConnected that sees it with a bound service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Instance Methods
    private String getTrackDescription(AudioItem item) {
        // Builds the share text "title (album, artist, year)", naming only the parts that are
        // present and appending the uri for remote items. For example, title "Jazz", no album,
        // artist "Ann" and year "1999" gives "Jazz (Ann, 1999)". An item with no title falls back
        // to its uri alone.
        String result = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                result = title;

                // The parentheses are added only when at least one of album, artist or year is
                // present; a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";

                    if (hasAlbum) {
                        result += album;

                        if (hasArtist) {
                            result += ", " + artist;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                // For remote items the link follows after a single space, so the shared text
                // carries both the description and the source.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        // An empty result stays empty rather than being wrapped in listening_to, so the share
        // handlers can detect it and substitute the app-name text.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Stores type and track first, because a permission dialog answers asynchronously and
     * onRequestPermissionsResult reads them back. When storage write is already granted the
     * ringtone is set at once and the pending values are cleared; otherwise a rationale dialog or
     * a direct request follows, with the type used as the request code.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Type 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm sound.
            // Any other value sets nothing but still clears the pending values below.
            switch (type) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Positive asks for the permission with the pending type as request code.
                // Negative, any other button or cancelling drops the pending request, so a later
                // result cannot apply to a stale track.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio69022.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // Without a rationale the system dialog is asked for at once, and its answer comes
                // back to onRequestPermissionsResult under this code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED broadcast, which installs the
     * playlist, or PLAYLIST_NOT_LOADED, which falls back to refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.action.LOAD", null, this,
                Radio69022_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69022_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Fills the fields that dialog 2 shows from a lookup result. Artist, album and year are always
     * set empty, so those sections stay hidden for radio tracks.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata2 info) {
        String status;

        // Compares by identity with the shared empty stream info. That object, or null, takes the
        // branch that shows only the item title without status lines.
        if ((info != null) && (info != TrackMetadata2.getEmptyStreamInfo())) {
            String newline = System.getProperty("line.separator");

            // When the stream reports a song title, the dialog title becomes the item title, a
            // blank line, then the song title; otherwise it is the item title alone.
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + newline + newline + info.getSongTitle() :
                    item.title;
            // Builds five lines: online or offline according to a non-zero status, current and
            // unique listeners, peak, maximum and bitrate, joined with the platform line
            // separator.
            status = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back reaches only cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false for a null uri and for one equal to lastBadHtml. onPrepareDialog uses it to
     * decide whether to start a stream lookup, and showTrackInfo uses it to pick the analytics
     * label.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise it checks
     * whether a file exists at the location the cache service maps this path to.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Records the pending request, then offers the system write-settings screen for this package
     * under request code 50. onActivityResult continues with the storage permission once writing
     * is allowed, and declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                    Radio69022.this.startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the audio service while keeping the track the service is
     * on. When the service holds an older, different list with another identity, it returns
     * without touching the service. Otherwise the current index is carried over, the playback
     * state is copied, and the new list is installed.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // When the service's list matches the local one, no index work is needed and only
                // the playback state is copied below.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is trusted only while it still points at the item the service
                    // is playing. For example, if old index 2 now names a different item, the new
                    // list is searched by item and then by uri.
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();

                    if ((currentTrackIndex == -1) || !AudioItem.areSame(
                            oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        currentTrackIndex = -1;

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // A search that found nothing leaves index -1, which fails this check, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service gets the new list even when it had none before, and receives the same
            // player type 3 that the other calls in this class set.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. The single Toast is created lazily and then reused.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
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
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony, showing a
     * toast for the first check that fails. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds go on
                    // to the service on devices without a phone.
                    if ((hasTelephony() != true) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it survives recreation even when
     * the view is missing. The view is found lazily and set to null after playTrackAt and in
     * onStop, which forces a fresh lookup.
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
     * Selects the track in the local playlist, then, when the adapter has an item there and the
     * service is bound, installs the playlist in the service with autoplay off and sends the play
     * action with the index. Nothing is sent while audioService is null.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate, so this path depends on onCreate having run.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached view lets the next refreshPlaybackUi fill the title with the
                // new now-playing text.
                trackTitleView = null;

                // When no binding exists yet the play intent is also used to bind, and
                // onServiceConnected then refreshes the UI; otherwise the UI is refreshed at once.
                if (serviceBound != true) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException; the callers in this class pass only those three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets up an empty playlist descriptor with the resource path, automatic source, the stored
     * shuffle mode, repeat off and this class's name as id, then asks the manager to expand it
     * from the four resource arrays and save the result. PLAYLIST_EXPANDED or ERROR_EXPANDING
     * stops the refresh animation started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio69022_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio69022/radio_playlist_378077_396765_69022";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();

        // The descriptor goes into the manager's static slot before the service is started. The
        // receivers later read the finished playlist from the same slot through
        // getCurrentPlaylist.
        Radio69022_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio69022_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio69022_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio69022_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio69022_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69022_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the saved "listIndex", defaulting to row 0, and, when a playlist and the service both exist,
     * may start playback. It returns at once if the recycler view is missing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio69022);

            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int selectedTrack = -1;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            selectedTrack = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedTrack);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // An explicit autoplay track wins over the pending flag and is consumed whether or not
            // it plays.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on a different
                // playlist. A pause on this same playlist is left alone, so the paused position is
                // kept.
                if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist != true))) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no autoplay requested there is nothing more to do, and the pending flag is
                // left as it is.
                if (autoPlayPending != true) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist != true))) {
                    playTrackAt(0);
                }
            }

            // Reached only when both the playlist and the service exist, so a request made before
            // the service connects survives for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * One preferences file with a fixed name holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; without one, the local playlist's mode, then the service's mode,
     * then SEQUENTIAL is used. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private ShuffleMode getPlaylistMode() {
        String stored = getAppPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode mode = (stored != null) ? ShuffleMode.valueOf(stored) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and persists it with commit, which writes synchronously. A toast shows only when a
     * description is given; the options-menu callers pass null.
     */
    private void setPlaylistMode(ShuffleMode mode, String modeDesc) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            Playlist pl = audioService.getPlaylist();

            if (pl != null) {
                pl.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((modeDesc != null) && (modeDesc.length() > 0)) {
            showToast(modeDesc);
        }
    }

    /**
     * Passes the mode to the service through setRepeatMode, sets it on the local playlist and
     * persists it under REPEAT_MODE. A description, when given, is shown as a toast.
     */
    private void setRepeatMode(RepeatMode mode, String modeDesc) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((modeDesc != null) && (modeDesc.length() > 0)) {
            showToast(modeDesc);
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", read back by refreshList, and, when a
     * playlist exists, its playback state name and current index, in this activity's private
     * preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int selectedTrack = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (selectedTrack == -1) {
                // No completely visible item; fall back to the top of the list.
                selectedTrack = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", selectedTrack);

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
     * -1 means no palette swatch: the toolbar theme's primary color is used when that theme
     * attribute resolves, and otherwise the previous default stays. The tint comes from the
     * theme's accent color with the default as fallback. onCreate passes -1, and
     * onToolbarSwatchReady passes the regular swatch.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                defaultToolbarColor = swatchColor;
            }
        } else {
            defaultToolbarColor = swatchColor;
        }

        toolbarTint = defaultToolbarColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme),
                    defaultToolbarColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the
        // color, and the two labels get it as text color. Views missing from the layout are
        // skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(defaultToolbarColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultToolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service plays the same
     * playlist. The receivers and the buttons use it to avoid reacting to playback of another
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 apps could write system settings with the install-time permission, so only
     * from API 23 is Settings.System.canWrite asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = (Settings.System.canWrite(this));
        }

        return canWrite;
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no telephony. When the telephony service cannot be
     * obtained, the device is assumed to have it.
     */
    private boolean hasTelephony() {
        boolean hasIt = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            hasIt = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasIt;
    }

    /**
     * Expands the refresh action, which shows the progress view, when the menu item exists.
     * Otherwise it records the request so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and clears any deferred request, so a menu rebuilt later does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With no track it resets the time to
     * "0:00"; otherwise it fills the title when no view is cached, shows the formatted position,
     * and while playing starts the one-second progress loop. The play or pause button is updated
     * in both cases.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack() != true) {
                setCurrentTimeText("0:00");
            } else {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String posInfo = "0:00";

                // A position of -1 means unknown and is shown as "0:00".
                if (currentPosition != -1) {
                    posInfo = TimeFormatter.format(currentPosition);
                }

                setCurrentTimeText(posInfo);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing the callback first keeps a second refresh from running two
                        // progress loops at once.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the local playlist in the manager's static slot, then asks the manager to save it
     * to the playlist file. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.action.SAVE", null, this,
                Radio69022_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69022_playlist.json");
        Radio69022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause only when playing is true and the service plays this playlist, and play
     * otherwise, so the two buttons swap visibility. Both views are found lazily and kept.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the time label once and caches it; the cache is kept across onStop, where the
     * progress callbacks are removed from it.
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
     * Package-visible so code outside this class can deliver a lookup result. It clears the task
     * and pending markers at once, then posts to the main handler the removal of progress dialog
     * 3, the filling of the info fields with scroll reset to 0, and the showing of dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        infoTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on isNewBadHtml for the item's uri.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" :
                                    "Invalid 7.html");
                }
            });
        }
    }
    //endregion

    //region Overridden Instance Methods
    @Override
    public void onTrackClick(int index) {
        // A negative index carries no row and is ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69022");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // The menu item id carries the track index and the group id the action, which
        // onContextItemSelected switches on. Nothing is added when the playlist is missing or the
        // index is invalid.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 opens the track-info flow; it is added only when the item exists.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the flag and a telephony-capable device, matching
                // the check in startSetRingtone.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69022_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 belongs to the write-settings screen opened by requestWriteSettingsPermission.
        // If writing is still not allowed the pending request is dropped; otherwise the
        // storage-permission step continues with the stored type and track.
        if (requestCode == 50) {
            if (canWriteSettings() != true) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            } else {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
        }

        // Runs for every request code, so the base class still sees its own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play installs the local playlist in the service and sends the play action with the
            // playlist's current index, or 0 when there is no playlist, and player type 3. Nothing
            // happens before the service connects.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69022");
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
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service. Otherwise only the local selection moves and the list is redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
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

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored or
                // inherited mode that getPlaylistMode reports.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a
                // playlist with no repeat mode counts as OFF and moves to ONE_TRACK with a toast.
                RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;

                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackMenu; -1 means the item came from
        // elsewhere and goes to the base class.
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            // Group 6 is handled after this block by starting the track-info dialog. All other
            // groups are dispatched here.
            if (groupId != 6) {
                switch (groupId) {
                // Groups 1 to 3 first make sure system settings may be written, then go through
                // the storage-permission step, both recording the type and track. When the group's
                // flag is off, the switch breaks and the event is still consumed below.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings() != true) {
                            requestWriteSettingsPermission(1, trackIndex);
                        } else {
                            handleStoragePermission(1, trackIndex);
                        }

                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings() != true) {
                            requestWriteSettingsPermission(2, trackIndex);
                        } else {
                            handleStoragePermission(2, trackIndex);
                        }

                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings() != true) {
                            requestWriteSettingsPermission(3, trackIndex);
                        } else {
                            handleStoragePermission(3, trackIndex);
                        }

                        return true;
                    }
                    break;

                case 4:
                    // Share uses the row's description, or the app-name text when that is empty,
                    // and starts ACTION_SEND as plain text. Missing playlist or item shows a toast
                    // instead.
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);

                            if (item2 != null) {
                                String trackInfo = getTrackDescription(item2);

                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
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

                default:
                    AudioItem item1;

                    switch (groupId) {
                    // Group 11 downloads a downloadable, non-live item and then plays it. A
                    // PendingIntent carrying the track index, player type 3, the playlist id, the
                    // manager prefix, the title and a second PendingIntent that reloads the
                    // playlist file is handed to the cache service or to a DOWNLOAD intent.
                    case 11:
                        if (playlist != null) {
                            item1 = playlist.getItem(trackIndex);

                            if ((item1 != null) && item1.isDownloadable() && (item1.type.isLiveStream() != true)) {
                                // A fresh request code for each PendingIntent keeps them from
                                // being merged, since intents that differ only in extras count as
                                // equal to PendingIntent.
                                int pendingId = IdGenerator.next();
                                Playlist pl = playlist;
                                String title = item1.title;
                                Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
                                        null, this, AudioService.class);

                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                                if (pl != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID",
                                            pl.id);
                                }

                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio69022_PlaylistManager.getActionPrefix());

                                // An empty title is left out of the intent rather than sent as an
                                // empty extra.
                                if (title != null) {
                                    if (!title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                                    }
                                }

                                Intent loadIntent = Radio69022_PlaylistManager.createLoadIntent(
                                        this, "Radio69022_playlist.json");

                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadIntent, 0));

                                PendingIntent playPI = PendingIntent.getService(this, pendingId,
                                        playIntent, 0);

                                // Without a PendingIntent the playback could not be triggered
                                // after the download, so a toast reports it and the event is
                                // consumed.
                                if (playPI == null) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true, playPI);
                                } else {
                                    // Not bound to the cache service; ask it by intent to download
                                    // and then autoplay the item.
                                    Intent intentDownload = new Intent(
                                            "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);

                                    intentDownload.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
                                            item1.uri);
                                    intentDownload.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    intentDownload.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT",
                                            playPI);
                                    startService(intentDownload);
                                }

                                // Reaching this break sends the play analytics event below; an
                                // item that is not downloadable returns without it.
                                break;
                            }
                        }

                        return true;

                    // Group 12 queues a download without playing, directly when the cache service
                    // is bound and otherwise by a DOWNLOAD intent with autoplay false.
                    case 12:
                        if (playlist != null) {
                            item1 = playlist.getItem(trackIndex);

                            if ((item1 != null) && item1.isDownloadable() && (item1.type.isLiveStream() != true)) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item1.uri);
                                } else {
                                    // Not bound to the cache service; ask it by intent to download
                                    // the item without playing it.
                                    Intent intentDownload = new Intent(
                                            "com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);

                                    intentDownload.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
                                            item1.uri);
                                    intentDownload.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                    startService(intentDownload);
                                }

                                return true;
                            }
                        }

                        return true;

                    // Group 13 cancels a download and needs the bound cache service; without it
                    // the event is consumed without effect.
                    case 13:
                        if ((playlist != null) && (audioCacheService != null)) {
                            item1 = playlist.getItem(trackIndex);

                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.uri);
                                return true;
                            }
                        }

                        return true;

                    // Groups 14 and 15 both play the track and then fall through to the analytics
                    // event.
                    case 14:
                    case 15:
                        playTrackAt(trackIndex);
                        break;

                    // Groups 16 and 17 pause or stop only when the row is the current track of the
                    // playlist the service plays; other rows consume the event without effect.
                    case 16:
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(pauseIntent);
                            return true;
                        }

                        return true;

                    case 17:
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(stopIntent);
                            return true;
                        }

                        return true;

                    // Group 18 resets a track's stored progress to 0. For the current track of the
                    // service's playlist the player is also released first, and the list is
                    // redrawn when anything changed.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean update = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.releasePlayer();

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }

                                update = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                update = true;
                            }

                            if (update) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }

                        return true;

                    // Group 19 deletes the cached copy, directly or by a DELETE intent when the
                    // cache service is not bound.
                    case 19:
                        if (playlist != null) {
                            item1 = playlist.getItem(trackIndex);

                            if (item1 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(item1.uri);
                                } else {
                                    // Not bound to the cache service; ask it by intent to delete
                                    // the cached copy.
                                    Intent intentDelete = new Intent(
                                            "com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);

                                    intentDelete.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI",
                                            item1.uri);
                                    startService(intentDelete);
                                }

                                return true;
                            }
                        }

                        return true;

                    default:
                        return super.onContextItemSelected(item);
                    }

                    // Reached only through the breaks of group 11 and groups 14 and 15, so only
                    // those count as a play.
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69022");

                    return true;
                }
            } else if (playlist != null) {
                // The item is stored as pendingTrack before dialog 3 is shown, because
                // onPrepareDialog reads that field to start the lookup.
                AudioItem item1 = playlist.getItem(trackIndex);

                if (item1 != null) {
                    item1.type.isLiveStream();
                    pendingTrack = item1;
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
        setToolbarTitle(R.string.Radio69022_activity_title);

        // The control bar is a ViewStub swapped for radio_controls. Giving the inflated view no id
        // keeps the stub's own id, music_controls, which onToolbarSwatchReady later finds as the
        // bar.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);

            View stubInflated = controlStub.inflate();

            if (stubInflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after inflation, so the stub's content exists when the click
        // listeners are attached.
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

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track-info state, the title and the refresh flags saved in
        // onSaveInstanceState. A saved pending track means a lookup was running, which changes the
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrack != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // Reapplies the saved title so the bar is not blank until the service reports
                // again.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is missing, which leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file, and a plain
        // one is built at once from the four resource arrays and shown. When the manager is busy,
        // its pending broadcast delivers the playlist instead.
        if (Radio69022_PlaylistManager.isLoadingOrExpanding(this) != true) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69022_track_types,
                        R.array.Radio69022_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day, normally, and 0 while the track-info
                // dialog is showing or a lookup is pending.
                loadPlaylist(((showingTrackInfo != true) && (gettingTrackInfo != true)) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio69022/radio_playlist_378077_396765_69022";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio69022_track_files,
                        R.array.Radio69022_track_titles,
                        R.array.Radio69022_track_descriptions,
                        R.array.Radio69022_track_types);

                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Without saved state the flags are recomputed here; with saved state the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69022_track_types,
                            R.array.Radio69022_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running restarts the refresh animation, which stops on
            // PLAYLIST_EXPANDED or ERROR_EXPANDING.
            if (Radio69022_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, mainLayout);

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 selects the theme colors until a palette swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Id 2 is the track-info dialog and id 3 the progress dialog shown during a lookup; other
        // ids go to the base class.
        switch (id) {
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);

            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            dialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK and cancel both clear showingTrackInfo, so
                                    // onPrepareDialog stops filling the dialog and the flag saved
                                    // on recreation is false.
                                    showingTrackInfo = false;
                                }

                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
            break;

        case 3:
            ProgressDialog pDialog = new ProgressDialog(this);

            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the running lookup with interruption
                    // and removes the dialog, so the next showDialog(3) builds a new one. Nothing
                    // happens when no task is running.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = pDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to show as an always-visible action with its icon, or removed
        // entirely when shareMenuShown is false.
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A deferred animation request is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, mainLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup with interruption and drops the references to the pending
        // item and the service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // Always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the refresh, so refreshList can return to the
            // same row once the expanded playlist arrives.
            savePlaybackState();
            refreshPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio69022");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;

        case R.id.share:
            String trackInfo = "";

            // The service's now-playing text is used when it has a track, except the no_track
            // placeholder, with the uri appended for remote items. Otherwise the playlist's
            // current item is described, and the app-name text is the last fallback.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if ((title != null) && (title.length() > 0)) {
                    if (title.equals(getString(R.string.no_track)) != true) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                }

                AudioItem item1 = audioService.getCurrentItem();

                if ((item1 != null) && (item1.isRemote())) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += item1.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                trackInfo = getTrackDescription(playlist.getCurrentItem());
            }

            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            startActivity(intent);
            handled = true;
            break;

        // The shuffle items leave handled false, so the result comes from the base class after the
        // mode has been changed.
        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                RepeatMode mode = RepeatMode.OFF;

                setRepeatMode(mode, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                RepeatMode mode = RepeatMode.ALL_TRACKS;

                setRepeatMode(mode, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                RepeatMode mode = RepeatMode.ONE_TRACK;

                setRepeatMode(mode, null);
                handled = true;
            }

            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }

            handled = true;
            break;

        default:
            break;
        }

        // Returns true when this method or the base class handled the item.
        if (handled == false) {
            if (super.onOptionsItemSelected(item) != true) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and playback state each time the activity leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. Each of the artist, album, year,
        // status and description sections shows its heading, divider and text only for a non-empty
        // value, and an empty title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrack. Live streams use a StreamInfoTask when
            // isNewBadHtml allows, and otherwise show the empty stream info at once; assets are
            // read through a file descriptor, and other items through a RemoteInfoTask.
            AudioItem item = pendingTrack;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;

                        Radio69022LoadListener callback = new Radio69022LoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);

                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    }
                } else {
                    pendingTrack = item;

                    Radio69022MetadataCallback callback = new Radio69022MetadataCallback(this, item);

                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(callback);

                        infoTask = task;

                        try {
                            String url = item.uri;
                            String parent = (playlist != null) ? playlist.folder : null;
                            boolean hasParent = false;

                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3", while an
                            // empty folder leaves "a.mp3".
                            if ((parent != null) && !"".equals(parent)) {
                                hasParent = true;
                            }

                            String mediaUrl;

                            if (hasParent) {
                                mediaUrl = parent + "/" + url;
                            } else {
                                mediaUrl = url;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(mediaUrl);

                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Radio69022ErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);

                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // A missing pending track, for example after a recreation that lost it, posts a
                // toast and logs an analytics error.
                if (mainHandler != null) {
                    mainHandler.post(new Radio69022ToastRunnable(this));
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The codes 1, 2 and 3 come from handleStoragePermission. On a grant the stored track is
        // used for the matching ringtone type; a denial does nothing.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the result, including for codes passed to the
        // base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's last status decides: after an expansion the list
        // is expanded again, and after a save it is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio69022_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change before the base
        // class returns its retained object.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Keys match the reads in onCreate. The pending track is written only when non-null, so
        // its absence tells onCreate that no lookup was running.
        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog shows; otherwise the last stored value
        // is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to the audio service with the START action and player type 3 unless a binding
        // exists or is in progress; the connection result arrives in playerConnection.
        if ((serviceBound != true) && (serviceBinding != true)) {
            serviceBinding = true;

            Intent iStart = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this,
                    AudioService.class);

            iStart.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(iStart, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService's result is kept, so a failed bind leaves cacheBound false and onStop
            // does not try to unbind.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track-change and error broadcasts from
        // the audio service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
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

        // Listens for the loaded, not-loaded, saved, expanded and error broadcasts of this
        // screen's playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound and plays this playlist.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (Radio69022_PlaylistManager.isSavingOrExpanding(this) != true) {
                savePlaylistState();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind was only requested, since a pending bind must also be
        // released.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopRefreshAnimation();
        // onServiceConnected starts the blink again while paused.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // The blinker may have left the time label invisible, so it is made visible again.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int regular) {
        // A vibrant swatch other than -1 colors the control bar background, and the regular swatch
        // goes to applyToolbarColor, which treats -1 as a request for the theme colors.
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(regular);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Instance Fields
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service from the binder's serviceRef, marks it bound and refreshes the
            // controls, starting the title blink when the service is paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one gets the local playlist with autoplay
                // off. When both name the same playlist, the service's copy is adopted so both
                // share the current index and state. A different playlist is left untouched.
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // An autoplay request that refreshList could not serve before the service
                // connected is handled here; an explicit track wins over the pending flag.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the cache service from the binder, sets its current file name and requests
            // loading of this screen's cache file, then starts CacheSyncTask with a reference back
            // to this activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio69022_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio69022.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick swaps the time label between visible and invisible. It is started while this
     * playlist is paused and stopped on the Stopped, Preparing and Playing states and in onStop.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = (titleBlinkOn ? View.VISIBLE : View.INVISIBLE);

                timeCurrentView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Shows the service position once a second and reschedules itself on the seek bar or the time
     * label only while the service is playing. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getPosition();

                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormatter.format(curPosition));
                    } else {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int curPosition = audioService.getPosition();

                    if (curPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(curPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    //endregion

    //region Inner Classes
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // list's playback does not change these controls.
            if (isPlayingCurrentPlaylist() != true) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must be a PlaybackState constant; a null or unknown value makes
                // valueOf throw.
                String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(state)) {
                case Stopped:
                    // Stopped resets the seek bar and time, shows play, stops the blink with the
                    // label visible, and blanks the title unless it already shows no_track.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);

                    if (timeCurrentView != null) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }

                    if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) != true)) {
                        setTrackTitle("");
                    }
                    break;

                // Paused shows play and starts blinking the time label.
                case Paused:
                    updatePlayButtons(false);

                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }

                    break;

                // Preparing shows the now-playing text, shows pause and resets the time to "0:00"
                // before the new track starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);

                    if (timeCurrentView != null) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    refreshPlaybackUi();
                    updatePlayButtons(true);

                    if (timeCurrentView != null) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the list, so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra shows as 0.
                    int newPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text received while stopped is replaced
                // with an empty title unless the title already shows no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if ((statusText != null) &&
                                    (statusText.equals(getString(R.string.no_track)) != true)) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");

                // A service error message replaces the title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the local one with repeat forced to OFF and the stored
            // shuffle mode, is synchronized with the service, shown, saved back, and the controls
            // are refreshed.
            if ("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateAudioService = false;

                if (audioService != null) {
                    // Evaluated before the local playlist is replaced, because the comparison must
                    // use the previous local playlist.
                    updateAudioService = ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio69022_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylistState();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the list is expanded from the resources
                // instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expansion result is handled like a load but not saved here, since
                // refreshPlaylist asked the manager to save after expanding. The refresh animation
                // stops either way.
                boolean updateAudioService = false;

                if (audioService != null) {
                    updateAudioService = ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio69022_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio69022.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status name must be a PlaylistStatus constant. Only ERROR_EXPANDING
                    // stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the storage state and, when the audio
     * service is bound, with its playback. It reads the activity's fields on a background thread
     * and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio69022 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemUpdated = false;
            Playlist list = activity.playlist;
            AudioService currentService = activity.audioService;

            // Work happens only when a playlist exists and the cache service is bound; otherwise
            // the result is false.
            if ((list != null) && (activity.audioCacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // Storage counts as readable when mounted or mounted read-only, since checking an
                // existing file needs no write access.
                boolean readable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                int count;
                int i;

                if (currentService != null) {
                    boolean currentPlaylist = list.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another playlist the items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem trackForStatus = currentPlaylist ? currentService.getCurrentItem() :
                            AudioItem.empty();

                    count = list.size();

                    for (i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so onStop stops the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(trackForStatus);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                CacheItem.CacheState cacheState;

                                if (cacheItem.cached) {
                                    // A record stays marked cached only while storage is readable
                                    // and the file exists at the service's cached path.
                                    // Otherwise the cached flag is cleared.
                                    boolean copyIsCached = readable && activity.cachedFileExists(cacheItem.fileName);

                                    if (copyIsCached != true) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        itemUpdated = true;
                                    }
                                } else {
                                    // A DOWNLOADED record that is not yet marked cached is
                                    // promoted to cached under the same storage and file check. If
                                    // the check fails, it goes back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean copyIsCached = readable && activity.cachedFileExists(cacheItem.fileName);

                                        if (copyIsCached) {
                                            activity.audioCacheService.setItemCached(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        itemUpdated = true;
                                    }
                                }

                                cacheState = cacheItem.state;

                                // A QUEUED record is queued again when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (item.type.isLiveStream() != true)) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // A record left PLAYING or STREAMING for an item that is not
                                    // the service's current one becomes STOPPED. For example, a
                                    // track still marked STREAMING after the service moved to
                                    // another playlist is stopped here.
                                    if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) &&
                                            ((currentPlaylist != true) || (isCurrent != true))) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        itemUpdated = true;
                                    }
                                }
                            }

                            // The current item of the playing playlist is marked STREAMING or
                            // PLAYING while playing and PAUSED while paused.
                            if (currentPlaylist && (isCurrent == true)) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    itemUpdated = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the disk reconciliation runs.
                    // No playback status is touched.
                    count = list.size();

                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    boolean copyIsCached = readable && activity.cachedFileExists(cacheItem.fileName);

                                    if (copyIsCached != true) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        itemUpdated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean copyIsCached = readable && activity.cachedFileExists(cacheItem.fileName);

                                        if (copyIsCached) {
                                            activity.audioCacheService.setItemCached(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        itemUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(itemUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemUpdated = (Boolean) result;

            // The list is redrawn only when the task was not cancelled and a record changed.
            if (!isCancelled()) {
                if (itemUpdated && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    //endregion
}
