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
 * Activity for one radio playlist; it listens to its own control buttons and receives row taps and
 * context-menu creation from AudioListAdapter, which is built in refreshList with this activity
 * passed as both listeners.
 */
@SuppressWarnings("WeakerAccess")
public class Radio68943 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog; 2
     * is the finished track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The indeterminate progress dialog shown while track info is fetched; preparing it is what
     * starts the fetch.
     */
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    private static boolean defaultFlag = true;
    private static ParentChecker pc = new ParentChecker();

    /**
     * Background color last received in onToolbarSwatchReady and applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved in the instance state, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; code that reaches
     * the service checks it for null first, since it stays null until the first bind completes.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is created and registered in onStart only when its field is
     * null, and unregistered and nulled in onStop, so at most one of each is registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set to true in onStart before the bind completes, so a second onStart while the connection
     * is still pending does not bind again; onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask task;
    /**
     * Layout inflated for the track info dialog in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured on save and reapplied by a posted
     * scrollTo once the dialog is laid out; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows; they live in fields and in the saved
     * state so the dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the loading dialog is in progress. It is
     * saved under GettingTrackInfo and makes onCreate treat the lookup as still running.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the loading dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask2 pendingTask;
    /**
     * Last stream URL whose status page failed to load; isNewHtml returns false for it, so the
     * next request for that stream skips the fetch and shows empty stream info. volatile makes a
     * write from the error callback visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; decides whether the playlist
     * manager loads, expands and saves the list, and whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when the menu has not been built or
     * the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean refreshProgress;
    /**
     * Whether the refresh item stays in the options menu; set in onCreate for expandable playlists
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; cleared by its OK button and cancel listener so a
     * recreated activity does not reopen a dismissed dialog.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list; it may be replaced by the service's own instance or by one
     * delivered by the playlist manager.
     */
    private Playlist playlist;
    private TrackInfoTask infoTask;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not looked up yet. Used
     * for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Ringtone request in flight across a permission round trip: the code is 1, 2 or 3 for
     * ringtone, notification or alarm, and -1 means none.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track for the pending ringtone request, -1 when none; cleared together
     * with pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is kept and its text replaced, so quick successive messages replace each
     * other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces it with the theme's primary
     * color or the platform button color.
     */
    private int toolbarColorValue = 0xDFFFFFFF;
    /**
     * Accent color derived from the toolbar color by applyToolbarColor when a toolbar theme is
     * set.
     */
    private int darkToolbarColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding marks a bind call made
     * but not yet undone, and together they keep onStart and playTrack from binding twice and let
     * onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which items onCreateTrackMenu adds and which groups onContextItemSelected
     * acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share action is kept in the options menu as an always-shown icon.
     */
    private boolean shareVisible = true;
    /**
     * Next visibility the blink applies to the time text; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity;
     * callbacks use it to remove and show dialogs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; it is used at most once,
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, takes the service from the binder, updates the controls, resumes blinking when
     * the service is paused on this playlist, reconciles the two playlists and finally runs any
     * pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds the service through serviceRef, whose get() may give null; the
            // following steps check audioService before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync, so it only changes the controls when the service
            // already plays a playlist the same as ours.
            updateUiFromService();

            // even if we didn't start the service from this activity, this should put us
            // at the correct state
            if (audioService != null) {
                boolean thisPlaylist = isPlayingThisPlaylist();
                if (thisPlaylist) {
                    // A paused service is shown by blinking the elapsed time, the same as the
                    // Paused broadcast does.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // now we need to sync up the playlist
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one takes ours; autoplay is turned off so
                // handing it over does not start playback by itself.
                if ((p == null) || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's instance so both share one current index and state, and the
                    // adapter is pointed at it.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            ((AudioListAdapter) a).setPlaylist(p);
                        }
                    }
                }

                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // a later reconnect does not start the track again.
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
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect to the cache service, selects its current file, asks it to load this activity's
     * cache file, then starts a CacheSyncTask that reconciles cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68943_cache.dat");
            // A new task per connection; onStop cancels it, and the task reads the activity
            // through the activity field set next.
            task = new CacheSyncTask();
            task.activity = Radio68943.this;
            task.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Blink tick for the elapsed time; started while paused and stopped on Preparing, Stopped,
     * Playing and in onStop, which also leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                // Applies the stored visibility, then flips it, so consecutive ticks alternate
                // visible and invisible.
                timeText.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes position and time once, then reposts itself every 1000 ms while the service
     * reports playing; a paused or stopped service ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the time then shows 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // The -1 passed here is clamped by the SeekBar to its minimum.
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when it exists, otherwise on the time text;
                        // onStop removes callbacks from both.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Examples: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)"; title "Song" with only album "B" gives "Song (B)". A linked item has its uri
     * appended after a space. With no title, the uri is used alone and artist, album and year are
     * skipped. A null item, or one with neither title nor uri, gives an empty description.
     */
    private String describeItem(AudioItem item) {
        // Starts empty so a null item falls straight to the empty result at the end.
        String desc = "";

        if (item != null) {
            desc = item.title;
            if ((desc == null) || (desc.length() == 0)) {
                desc = item.uri;
                if ((desc != null) && (desc.length() > 0)) {
                    desc = item.uri;
                }
                else {
                    desc = "";
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean goodArtist = (artist != null) && (artist.length() > 0);
                boolean goodAlbum = (album != null) && (album.length() > 0);
                boolean goodYear = (year != null) && (year.length() > 0);

                if (goodArtist || goodAlbum || goodYear) {
                    desc += " (";
                    if (goodArtist) {
                        desc += artist;
                        if (goodAlbum) {
                            desc += ", " + album;
                        }
                        if (goodYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (goodAlbum) {
                        desc += album;
                        if (goodYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (goodYear) {
                        desc += year;
                    }
                    desc += ")";
                }

                // Only remote items get their uri appended, so a local asset's file name never
                // appears in shared text.
                boolean hasLink = item.isRemote();
                if (hasLink) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
        }

        // Wraps the description in the listening_to format; an empty description stays empty so
        // callers can substitute the app name.
        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Stores the request first because the permission answer comes back later through
     * onRequestPermissionsResult, which needs the index. ringtoneType is used directly as the
     * permission request code, so 1, 2 and 3 match that method's cases.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        // Only the storage permission is checked here; the write-settings permission is checked by
        // callers through canWriteSettings before this call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, not the parameter, so the request
                                        // code is whatever is pending when OK is tapped.
                                        ActivityCompat.requestPermissions(Radio68943.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // now wait for response in callback method
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and any other button end the request, so a later
                                        // permission result does not act on this index.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                // Returns with the pending values kept; they are needed when the permission result
                // arrives.
                return;
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);

                // onRequestPermissionsResult is called with the result
                return;
            }
        }

        // we have permission - do the thing
        switch (ringtoneType) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // ignore
                break;
        }
        // With permission already granted the work is done, so the pending request is cleared.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON with the given maximum
     * age; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass
     * 86400000 ms, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.action.LOAD", null,
                Radio68943.this, Radio68943_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68943_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Receives the stream status result; clears the pending lookup at once, then posts the dialog
     * work to the handler so dismissing the loading dialog and showing the info dialog happen on
     * the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    String line_separator = System.getProperty("line.separator");
                    // Compared by reference, so only null or the exact shared empty instance
                    // yields the plain title; the skip path in onPrepareDialog passes that
                    // instance.
                    if ((info == null) || (info == TrackMetadata2.getEmptyStreamInfo())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (info.getSongTitle().length() > 0) {
                            // For example, station title Jazz FM and song Blue Tune give Jazz FM,
                            // two line separators, then Blue Tune.
                            trackInfoTitle = item.title + line_separator + line_separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Any nonzero status counts as online; the other lines format listener
                        // counts and bitrate from the same metadata.
                        sb.append(getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)));
                        sb.append(line_separator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(line_separator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(line_separator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(line_separator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Stream info has no artist, album or year, so these are blanked to hide their
                    // dialog sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll so a new dialog starts at the top instead of at an earlier
                    // dialog's offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the stream URL had been marked as a
                    // failed status page.
                    Analytics.trackEvent("Radio", "Show Track Info", (isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, which may be the same
     * object, and persists its name under PLAYLIST_MODE where getShuffleMode reads it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is in place before any later
                // getShuffleMode call.
                edit.commit();
            }
        }
        // The options menu passes null, so only the shuffle indicator button shows a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sends the repeat mode to the service and the activity's playlist, persists its name under
     * REPEAT_MODE, and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch reaches only onCancel.
     */
    private void showConfirmDialog(String question,
                               DialogInterface.OnClickListener onYesNo,
                               DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(question)
                .setPositiveButton(R.string.ok_button, onYesNo)
                .setNegativeButton(R.string.cancel_button, onYesNo)
                .setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * The pause button appears only when the service is playing and its playlist is this one; in
     * every other case the play button shows.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());

        // Buttons are looked up lazily, so this works before or after onCreate cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // true if the cached file for this name still exists
    private boolean isCachedFileAvailable(String fileName) {
        // False without a bound cache service or a name; otherwise the file at the path the cache
        // service gives for the name must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null URL and for the URL that last failed, so both go straight to the empty
     * stream info.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * On API 23 and later, writing system settings needs the user to switch it on in a system
     * screen; this stores the request, asks for confirmation and opens that screen for this
     * package.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                // Request code 50 is matched in onActivityResult, which resumes
                                // the stored request if the permission was granted.
                                startActivityForResult(permissionIntent, 50);
                                // current play button and state/index are stored, so wait for result from this activity
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the stored request so onActivityResult has
                                // nothing to resume.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // hands the loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service keeps its own playlist unless it has none, or it already matches the
        // previous playlist, or it is the same playlist as the new one; callers assign the field
        // before calling, so playlist and newPlaylist are one object here.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index of the old playlist is kept only if its item is still what
                    // the service plays; otherwise the service's current item is searched in the
                    // new playlist by item, then by uri, and -1 if not found.
                    int index = current.getCurrentIndex();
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
                    // An index of -1 or one past the new playlist's end leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state so the list shows the
                // same playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; the Toast is created once and reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio68943.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the time view up only when not cached; onStop does not clear this cache, unlike
     * titleText.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Tints the control icons and texts. An argument of -1 means use the primary color of the
     * toolbar theme; if no toolbar theme resolves, the previous toolbarColorValue stays. The
     * accent color is then derived from whatever value results.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int context = ThemeUtils.getThemeStyle(this, toolbarTheme);
                toolbarColor = ThemeUtils.getPrimaryColor(context);
                toolbarColorValue = toolbarColor;
            }
        }
        else {
            toolbarColorValue = toolbarColor;
        }

        darkToolbarColor = toolbarColorValue;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int context = ThemeUtils.getThemeStyle(this, toolbarTheme);
            darkToolbarColor = ThemeUtils.getAccentColor(context, toolbarColorValue);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's alpha shape and replaces its colors with the tint.
            play.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColorValue);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(toolbarColorValue);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device has telephony; each failure shows a
     * toast and returns. Success starts SetRingtoneService with the item, folder and type.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Radio68943.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item2 = null;
            boolean indexOk = playlist.isValidIndex(index);
            if (indexOk) {
                item2 = playlist.getItem(index);
            }

            if (item2 != null) {
                // A live stream has no file to copy, so it cannot become a sound.
                if (item2.type.isLiveStream()) {   // live stream
                    Toast.makeText(Radio68943.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (type == RingtoneManager.TYPE_RINGTONE) {
                    if (!isPhoneCapable()) {
                        Toast.makeText(Radio68943.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                ringtoneService.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item2);
                ringtoneService.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneService.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneService);

            }
            else {
                Toast.makeText(Radio68943.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio68943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the text in statusText so it survives recreation and can be compared by the broadcast
     * handlers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Selects the track in the playlist, then only if the adapter has an item there and the
     * service is known, hands the playlist to the service and sends a play intent carrying the
     * index. Without a service the call only moves the playlist's current index.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Before refreshList creates the adapter this is null, so no item is found and nothing
        // plays.
        RecyclerView.Adapter aa = recyclerView.getAdapter();
        AudioItem item = null;
        if (aa != null) {
            item = (AudioItem) ((AudioListAdapter) aa).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio68943.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Clearing the cached title view makes updateUiFromService set the title again
                // from the service's now-playing text.
                titleText = null;
                // If the connection is gone, binds with the same play intent; onServiceConnected
                // then runs the full UI update.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUiFromService();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist descriptor with the same path, id and modes as onCreate's
     * builder as the manager's current playlist, then asks the manager to fill it from the four
     * resource arrays and save it to the JSON file. The PLAYLIST_EXPANDED broadcast delivers the
     * result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68943_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68943/radio_playlist_378077_396765_68943";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68943_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68943_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68943_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68943_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68943_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68943_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows refresh progress, or defers it until the menu item exists; the expanded or error
        // broadcast hides it.
        updateRefreshMenu();
    }

    /**
     * Builds the adapter on the first call and otherwise swaps its playlist, restores the saved
     * scroll row, then handles autoplay. Autoplay only starts when the service is stopped, or
     * paused on another playlist, so a paused track of this playlist is not replaced.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68943));
        }
        else {
            AudioListAdapter aa = (AudioListAdapter) a;
            if (aa != null) {
                aa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; 0 is used before anything was saved.
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // see if this playlist is currently playing, and autoPlayTrack is in range
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is consumed even when playback was not started, so it
                    // never plays later by surprise.
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                }
                // Reset only when a service is known, so a pending autoplay waits for the service
                // connection.
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file rather than getPreferences, which is keyed by the activity's class
     * name, so the modes are stored under this fixed name.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    // get our preferred Shuffle Mode
    private Playlist.ShuffleMode getShuffleMode() {
        // Order of choice: the saved name, then the playlist's mode, then the service's mode, then
        // SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored name that is not a
        // ShuffleMode constant.
        String savedMode = getModePreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, the playback state and the current track index to this
     * activity's preferences; refreshList reads the row back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one; most UI updates from the service depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is taken as capable; only an explicit PHONE_TYPE_NONE blocks the
        // ringtone option.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);   // assume capable if not available
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets refreshProgress
     * so onCreateOptionsMenu does it later.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        }
        else {
            // start the progress once the menu item exists
            refreshProgress = true;
        }
    }

    /**
     * Collapses the action view if present and clears the deferred flag either way, so a rebuilt
     * menu does not restart progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is set only when no title
     * view is cached, which happens after playTrack and onStop clear it.
     */
    private void updateUiFromService() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String timeStamp;
                if (pos != -1) {
                    timeStamp = TimeFormatter.format(pos);
                } else {
                    // -1 means no position, shown as 0:00.
                    timeStamp = "0:00";
                }
                setTimeText(timeStamp);

                if (audioService.isPlaying() && (timeText != null)) {
                    // Removes any pending tick before posting, so repeated calls keep a single
                    // 1000 ms update chain.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so it is set before the save
     * intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.action.SAVE", null, this,
                Radio68943_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio68943_playlist.json");
        Radio68943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onTrackClick(int i) {
        // A negative index means no row, so it is ignored.
        if (i < 0) {
            return;
        }
        // just play some stuff here
        playTrack(i);
        Analytics.trackEvent("Radio", "Play", "Radio68943");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs telephony; notification and alarm items only need their
            // flags.
            if (ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68943_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return (pc.isReachable(this, "material"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle permission request
        switch (requestCode) {
            // 50 is the request code used by requestWriteSettingsPermission. The permission is
            // read again through canWriteSettings instead of resultCode.
            case 50:
                boolean canSet = canWriteSettings();
                if (canSet) {
                    // restore current play button and state/index
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        // Resuming goes back through setRingtoneWithPermission, so the storage
                        // permission may still be requested next.
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    // Without the permission the stored request is dropped.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Hands this playlist to the service before playing, so Play always plays this
                    // list at its current index, or 0 with no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio68943.this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);

                        startService(playIntent);

                        Analytics.trackEvent("Radio", "Play", "Radio68943");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio68943.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio68943.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list, previous and next go through the service;
                    // otherwise only the local current index moves and the rows are redrawn to
                    // show it.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio68943.this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio68943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio68943.this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio68943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // change repeat mode
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist row set in onCreateTrackMenu; -1 goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                // track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the lookup; when it is null the loading dialog removes
                        // itself.
                        pendingItem = infoItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                return true;
            }

            Intent shareIntent = null;
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings permission the system settings screen comes first
                        // and the request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String desc;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);
                            if (sharedItem != null) {
                                desc = describeItem(sharedItem);

                                // An item without title or uri falls back to a listening_to line
                                // naming the app.
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else {
                                Toast.makeText(Radio68943.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Radio68943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 11:
                    // download, then play
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator;
                            // PendingIntents that differ only in extras are otherwise matched and
                            // reused, which would mix up tracks and titles.
                            int pendingIntentId = IdGenerator.next();
                            Playlist playlist1 = playlist;

                            String titleText = playItem.title;
                            // The play intent is not sent now; wrapped in a PendingIntent it is
                            // handed to the cache service, which can fire it when the download
                            // completes.
                            Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                            if (playlist1 != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist1.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio68943_PlaylistManager.getActionPrefix());
                            if (titleText != null && !titleText.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", titleText);
                            }
                            // A pending load intent for the saved playlist file travels with the
                            // play intent under PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio68943_PlaylistManager.createLoadIntent(this, "Radio68943_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent callback = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                            if (callback != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playItem.uri, false, true, callback);
                                } else {
                                    // Without a bound cache service the download goes through a
                                    // started-service intent that carries the same autoplay
                                    // callback.
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", playItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", callback);
                                    startService(cacheIntent);
                                }
                                Analytics.trackEvent("Radio", "Play", "Radio68943");
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    // download only
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queues without a callback, so the download does not start
                                // playback.
                                audioCacheService.queueDownload(downloadItem.uri);
                                return true;
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups simply play the row.
                    playTrack(position);
                    Analytics.trackEvent("Radio", "Play", "Radio68943");
                    return true;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio68943.this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio68943.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean stop = false;
                        // Resets the saved progress of the row to 0; for the current track the
                        // player is released first. The rows are redrawn so they show the reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            stop = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            stop = true;
                        }
                        if (stop) {
                            final RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound it deletes directly, otherwise a
                                // DELETE intent does it.
                                audioCacheService.deleteCached(deleteItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Known groups that did not act fall through here, so they still count as handled and
            // the superclass is not called.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68943_activity_title);
        // Inflates the radio controls into the stub; NO_ID lets the inflated root keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // A fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // Restores dialog and refresh state; gettingTrackInfo is true when the info dialog was
        // showing or a lookup item was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A caller can request a start track with AutoPlayTrack; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is busy loading, its broadcast will deliver the playlist, so no load is
        // started here.
        if (!Radio68943_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68943_track_types, R.array.Radio68943_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload right away while track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built directly from resources with repeat OFF and
                // the saved shuffle mode, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68943/radio_playlist_378077_396765_68943";

                builder = builder.fromResources(this, R.array.Radio68943_track_files, R.array.Radio68943_track_titles,
                        R.array.Radio68943_track_descriptions, R.array.Radio68943_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start while the manager is busy, the expandable state is computed here;
            // after recreation it was already restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68943_track_types, R.array.Radio68943_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its refresh progress back.
            if (Radio68943_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys then adjust the music stream even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the display rotation on create
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // set up initial toolbar color
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated once per dialog creation and kept for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from reopening the
                                // dialog after recreation.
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

            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the lookup and forgets its item, so no late
                // callback shows the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is always shown as an icon when enabled; otherwise it is removed from
        // the menu.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only for expandable playlists, and starts progress that was
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running lookup so its callback does not touch this destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio68943.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            // Repeat items are handled only when a playlist exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Saves the scroll row first so refreshList can restore it when the expanded list
                // arrives.
                savePlaybackState();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio68943");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                String desc = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // then appends the uri of a remote current item.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        if (!track.equals(getString(R.string.no_track))) {
                            desc = getString(R.string.listening_to, track);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += item2.uri;
                    }
                }
                else {
                    // Without a track in the service, the playlist's current item is described; -1
                    // means none.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        desc = describeItem(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to a listening_to line naming the app.
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio68943.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return (handled ? true :
                super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps the scroll row and track even if the process is killed while
        // stopped.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Managed dialogs call this on every showDialog, so the sections are refilled from the
            // trackInfo fields each time.
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections shows its heading, divider and text only when its
                // field is non-empty, and hides all three otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        // restore the scroll position once the dialog has been laid out
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the scroll runs after the dialog has laid out its content;
                            // an earlier scroll would be cut back to the unlaid height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_LOADING_TRACK_INFO:
                // Captured in a final local so the callbacks keep this item even if pendingItem
                // changes later.
                final AudioItem item = pendingItem;
                if (item == null) {
                    // Nothing to look up, so the loading dialog removes itself; the removal is
                    // posted so it runs after the current show finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                if (item.type.isLiveStream()) {
                    // stream url - needs to load the 7.html status page
                    String streamUrl = item.uri;
                    // A URL that failed last time is not fetched again; the dialog shows empty
                    // stream info instead.
                    boolean isNew = isNewHtml(streamUrl);
                    if (isNew) {
                        pendingItem = item;
                        StreamInfoTask.LoadListener streamCallback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only the URL is recorded; the loading dialog stays until the
                                // user cancels it.
                                lastBadHtml = url;
                            }
                        };
                        StreamInfoTask sit = new StreamInfoTask(streamCallback);
                        pendingTask = sit;
                        sit.execute(new String[]{streamUrl});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    }
                }
                else {
                    pendingItem = item;
                    MetadataCallback metadataCallback = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            // Clears the lookup, replaces the loading dialog with the info dialog
                            // and fills artist, album and year from the metadata, or with empty
                            // strings when it is null.
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
                    // Assets are opened from the app's assets, prefixed with the playlist folder
                    // when it is set; for example folder music and uri a.mp3 give music/a.mp3.
                    if (item.isAsset()) {
                        // local media
                        MetadataLoadTask mdt = new MetadataLoadTask(metadataCallback);
                        pendingTask = mdt;
                        try {
                            String audioFile = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && (!"".equals(audioFolder))) {
                                audioFile = audioFolder + "/" + audioFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioFile);
                            mdt.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // A missing asset ends the lookup and removes the loading dialog.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // remote media
                        RemoteInfoTask rmt = new RemoteInfoTask(metadataCallback);
                        // Other items are read by a remote lookup given the item uri.
                        pendingTask = rmt;
                        rmt.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission; grantResults is empty when the request
        // was interrupted, which counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The request is finished whatever the answer, so the stored values are cleared.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists only, the manager's status decides: an expanded list is
        // expanded again, and a saved one is reloaded with a 24 hour maximum age.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio68943_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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

        // Marks that the activity is being recreated with retained state; onPause sets it back to
        // false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A running lookup's item is saved so onCreate treats the lookup as in progress and
        // reloads the playlist without waiting.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only from a showing dialog; otherwise the field's last value
        // is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Keys here must match the getString and getBoolean calls in onCreate.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds with the START action and player type 3, unless bound or a bind is already
        // pending.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // don't re-bind while already bound or still binding
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, Radio68943.this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Marked bound before the connection arrives, so a repeated onStart cannot bind a
            // second time.
            cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Local broadcasts from the audio service: state, now-playing text, position, track
            // change and error.
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }

        // Brings the controls up to date from a service that stayed bound across a restart.
        updateUiFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, which would write
        // the same file.
        if (playlistExpandable && (!Radio68943_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (task != null) {
            task.cancel(true);
            task = null;
        }

        // Unbinds whether the connection completed or is still pending, since bindService was
        // called in either case.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
            // The time is made visible because the blink may have stopped while hidden.
            timeText.setVisibility(View.VISIBLE);
        }
        if (blinker != null) {
            blinker.stop();
        }

        // Dropping the cached views makes updateUiFromService and the Stopped handler look them up
        // again after restart.
        titleText = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int platformBackgroundColor, int platformButtonColor) {
        // -1 means no background color; the button color goes to applyToolbarColor, where -1 also
        // means the theme color.
        if (platformBackgroundColor != -1) {
            toolbarColor = platformBackgroundColor;
            LinearLayout window = (LinearLayout) findViewById(R.id.music_controls);
            if (window != null) {
                window.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(platformButtonColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Loaded playlist: decides first, while the field still holds the old playlist,
            // whether the service should take the new one, namely when it has none or plays the
            // same playlist; then adopts the manager's playlist with repeat OFF and the saved
            // shuffle mode.
            if ("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean start = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null) {
                        // nothing is playing
                        start = true;
                    } else {
                        // handle case where the saved playlist is currently playing
                        if (p.isSamePlaylist(playlist)) {
                            start = true;
                        }
                    }
                }

                // initialize
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Radio68943_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // now we need to sync up the playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saves the loaded playlist back through the manager after it is shown.
                    savePlaylist();

                    if (start) {
                        // start is only true inside the audioService null check above, so the
                        // service exists here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateUiFromService();

                    // A paused service on this playlist gets the blinking time again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // just expand
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since expandPlaylist asked the manager
                // to save after expanding; the refresh progress ends here.
                boolean start = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null) {
                        // nothing is playing
                        start = true;
                    } else {
                        // handle case where the saved playlist is currently playing
                        if (p.isSamePlaylist(playlist)) {
                            start = true;
                        }
                    }
                }

                // initialize
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist p = Radio68943_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // now we need to sync up the playlist
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (start) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app378077.Radio68943.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra is a PlaylistStatus name; only an expansion error ends the
                    // refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another activity's playlist are ignored so they do not change these
            // controls.
            boolean thisPlaylist = isPlayingThisPlaylist();
            if (!thisPlaylist) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra holds a PlaybackState name; Enum.valueOf throws for a missing or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE"))) {
                    case Preparing:
                        // Preparing shows the pause button, stops any blink and resets the time to
                        // 0:00 for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up here because onStop cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // A real status title is blanked on stop; the no_track placeholder is left
                        // as it is.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes title and time and restarts the 1000 ms position
                        // updates.
                        updateUiFromService();

                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the elapsed time.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play state matches the
                // service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0 and shows 0:00.
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped, a non-placeholder
                // status is blanked instead of showing new text.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // prefer a status if we have it
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            track = "";
                        }
                    }
                }

                setTrackTitle(track);
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on storage and with what
     * the service plays, off the main thread, then redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68943 activity;

        @Override
        protected final void onPostExecute(Object checked) {
            Boolean changed = (Boolean) checked;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed = false;
            // Reads the activity's fields once at the start; the loop works on these snapshots.
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                String storage_state = Environment.getExternalStorageState();
                // Cached files count as readable on both read-write and read-only mounted storage.
                boolean storage_readable = Environment.MEDIA_MOUNTED.equals(storage_state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storage_state);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean thisPlaylist = playlist.isSamePlaylist(currentService.getPlaylist());

                    // A list other than the service's compares items against a placeholder from
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = (thisPlaylist ? currentService.getCurrentItem() : AudioItem.empty());
                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for (int i = 0, sz = playlist.size(); i < sz && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // first check to see if this is still in the cache
                                if (cacheItem.cached) {
                                    // cached, but is the file still there?
                                    if (!(storage_readable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // not marked cached, but has a file we downloaded
                                    if (storage_readable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED record is queued again when downloads are allowed and
                                // the item is a downloadable file rather than a live stream.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!thisPlaylist) || (!currentTrack)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // now get the status of the current track, if any
                            if (thisPlaylist && currentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (currentService.isPaused()) {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                service.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // no audio service
                    for (int i = 0, sz = playlist.size(); i < sz && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // first check to see if this is still in the cache
                                if (cacheItem.cached) {
                                    // cached, but is the file still there?
                                    if (storage_readable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // not marked cached, but has a file we downloaded
                                    if (storage_readable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean result is cast back in onPostExecute.
            return new Boolean(changed);
        }
    }
}
