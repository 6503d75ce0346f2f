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
 * The activity is its own click listener for the control buttons and also the adapter's row-click
 * and row-menu listener, so a row tap reaches onTrackClick and a long press reaches
 * onCreateTrackMenu.
 */
public class Radio68975
        extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean sDefaultEnabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true when the track info dialog (id 2) is shown, and set back to false by its OK
     * button or by cancelling it. onPrepareDialog fills the dialog only while this is true, and it
     * survives recreation through the ShowingTrackInfo key.
     */
    boolean showingTrackInfo;
    /**
     * These texts feed the info dialog. showTrackInfo fills them, onSaveInstanceState saves them
     * under the TrackInfo* keys and onCreate reads them back. onPrepareDialog shows them and hides
     * any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewTrackInfo treats a URI equal to this value as a stream whose info must not be fetched
     * again. The value survives recreation through the LastBad7Html key, and while it is null
     * every non-null URI counts as new.
     */
    volatile String lastBadHtml;
    /**
     * This is the row item whose info is being fetched. The context menu (group 6) sets it before
     * showDialog(3), and it is cleared when results are shown, on cancel or on an asset error, and
     * in onDestroy. While it is non-null it is saved as GettingTrackInfo, so onCreate knows a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * This is the background fetch started for pendingItem. It is cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask2 pendingTask;
    /**
     * Holds the scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it
     * while the dialog shows, onPrepareDialog reapplies it after layout, and showTrackInfo resets
     * it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The value -1 means "not looked up yet", so onCreate asks AppInfo only once per instance. The
     * share paths use it for the fallback text.
     */
    int appNameResId = -1;
    private AudioService audioService;
    private Playlist playlist;
    private TrackInfoTask loadTask;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private ImageButton playButton, pauseButton, stopButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request code 1, 2 or 3 (ringtone, notification sound, alarm) and the row index are kept here
     * so the choice survives the permission dialog or the settings screen. Both return to -1
     * whenever the flow ends, whether it succeeds, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    private boolean playlistExpandable;
    /**
     * When true, the first row is played once both the service and the playlist are ready;
     * onServiceConnected and refreshList check it and then clear it. onCreate always starts it as
     * false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start at the same default until applyToolbarColor replaces them. themeColor
     * tints the play, pause and stop buttons and the title and time texts.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    private View trackInfoView;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. The audioService reference
     * itself is kept after a disconnect and only dropped in onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService has been requested, so onStart and playTrack do not bind
     * twice. onStop unbinds when either this flag or serviceBound is set, then clears both.
     */
    private boolean serviceBinding = false;
    /**
     * Takes the return value of bindService in onStart, so a bind that the system refused leaves
     * it false, and onStop does not unbind.
     */
    private boolean cacheServiceBound;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts the animation once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set only for expandable
     * playlists and survives recreation as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * These feature flags gate both the context-menu entries in onCreateTrackMenu and the matching
     * actions in onContextItemSelected. Only share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blink tick. Because it starts false, the first tick hides the elapsed time
     * and the second shows it again.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. This lets
     * showTrackInfo and the error paths update dialogs from any thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to play from the AutoPlayTrack intent extra, where -1 means none. It is used once, by
     * whichever of onServiceConnected or refreshList runs with both the playlist and the service
     * present, and is then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, this picks up the service instance, refreshes the now-playing UI and reconciles
     * the playlists. If the service has none, it receives the activity's playlist; if it holds the
     * same playlist, the activity adopts the service's object so both share one current index and
     * state. Any pending auto-play request runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef is a reference holder whose get() may return null; the null checks below
            // cover that case.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // updateNowPlaying runs before the playlist handoff below, so on a fresh service with
            // no playlist it does nothing until later events update the UI.
            updateNowPlaying();
            // If the service is paused on this playlist, the blinker starts so the elapsed time
            // flashes, matching what AudioServiceReceiver does on a Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }
            // A connection that arrives before the playlist is built skips this step; refreshList
            // then handles auto-play once the playlist appears.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service has no playlist. Set activity's into it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service holds a different object for the same playlist, the
                    // activity switches to the service's object and repoints the adapter, so later
                    // index changes on either side stay in one place. A different playlist in the
                    // service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A specific row from the launch intent takes priority over the generic play-first
                // request. Both are cleared, so a reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    // Request playing the track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, and audioService still points at the old instance.
            serviceBound = false;
        }
    };

    /**
     * On connect, this points the cache service at its files and starts a CacheSyncTask to bring
     * the cache records in line with storage and the player. onStop cancels the task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The current file is set before requestLoad asks for the Radio68975 cache file to be
            // loaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68975_cache.dat");
            // A new task is created per connection, because an AsyncTask can execute only once.
            // Its activity field is set before execute because doInBackground reads the playlist
            // and services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio68975.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    // Toggles the visibility of the elapsed time while paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A null time view makes the tick a no-op. Otherwise the tick alternates between
            // showing and hiding the elapsed time.
            if (timeCurrentView != null) {
                if (titleBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing is scheduled without a service, so the chain stops on its own after
            // onDestroy clears audioService.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The text then falls back to
                    // "0:00", and the raw value is still handed to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reschedules itself once a second only while playing. After a
                    // pause or stop the chain ends, until updateNowPlaying posts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    // The return keeps the time-only branch below from running a second update and
                    // posting a second chain.
                    return;
                }
                // Without a seek bar, only the time text is updated. The repost uses
                // timeCurrentView, which setTimeText has just looked up.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" text: the title, then the album, artist and year that are present
     * in brackets joined by ", ", then the URI for URL items. For example, "Song" with artist "A"
     * and year "1999" gives "Song (A, 1999)". With no title only the URI is used, and with neither
     * the result is "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                itemText = item.title;
                String album = item.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " (";
                    // The album comes first, then the artist, then the year. For example, album
                    // "X", artist "A" and year "1999" give "Song (X, A, 1999)".
                    if (hasAlbum) {
                        itemText += album;
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            itemText += artist;
                            if (hasYear) {
                                itemText += ", " + year;
                            }
                        } else if (hasYear) {
                            itemText += year;
                        }
                    }
                    itemText += ")";
                }
                if (item.isRemote()) {
                    if (itemText.length() > 0)
                        itemText += " ";
                    itemText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                itemText = item.uri;
            }
        }
        // Only non-empty text is wrapped in the listening_to string. Callers test for "" to choose
        // their own fallback.
        return (itemText.length() > 0) ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Second step of the ringtone flow, after any write-settings check. With storage permission
     * already granted, it starts SetRingtoneService at once. Otherwise it asks the system for the
     * permission, first through a confirm dialog when a rationale should be shown, and
     * onRequestPermissionsResult continues with the stored pending values.
     */
    private void requestStorageAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // The pending values are stored first, because both the dialog listener and the permission
        // callback read them and not the parameters.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog sends both buttons to this one listener, so
                                // the button is told apart by which. Anything but OK ends the
                                // flow.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code passed on is the stored pending one, so
                                        // the callback maps it back to ringtone (1), notification
                                        // (2) or alarm (3).
                                        ActivityCompat.requestPermissions(Radio68975.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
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
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held, the code maps straight to a ringtone type. A code
            // outside 1 to 3 does nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Radio68975_playlist.json and passes the maximum age
     * through. onCreate sends 0 when track info was showing or being fetched, and 86400000 (24 *
     * 60 * 60 * 1000 ms, one day) otherwise; onRestart also uses one day. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.action.LOAD", null, this,
                Radio68975_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68975_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns fetched metadata into the dialog texts and shows dialog 2. The pending fields are
     * cleared first, so onSaveInstanceState stops recording a fetch in progress. The dialog work
     * is posted to the main-thread handler, so callers on worker threads can use this method.
     */
    void showTrackInfo(final AudioItem item,
            final TrackMetadata2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog (id 3) is removed and not just dismissed, so the next
                    // showDialog(3) rebuilds it.
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // The identity check against getEmptyStreamInfo means the shared empty object
                    // is treated like null: only the item's title shows, and the server section
                    // stays hidden.
                    if ((info != null) && (info != TrackMetadata2.getEmptyStreamInfo())) {
                        // This is a stream or it wouldn't have a metadata object.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status reads as online, and zero reads as offline.
                        String serverStatus = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        String listeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);

                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);

                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);

                        String bitRate = getString(R.string.metadata_bitrate,
                                info.bitrate);

                        // The server section lists status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, one per line.
                        String tempInfo = serverStatus + lineSeparator
                                + listeners + lineSeparator
                                + peakListeners + lineSeparator
                                + maxListeners + lineSeparator
                                + bitRate;

                        trackInfoShoutcast = tempInfo;
                    } else {
                        // No metadata. Just copy the title.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked on every path, so onPrepareDialog hides
                    // those sections for radio items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item starts the description at the top, unlike a restored dialog,
                    // which keeps its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the item's URI is the one remembered as
                    // bad.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist (these may be
     * the same object), then persists the enum name under PLAYLIST_MODE, where getShuffleMode
     * reads it back with valueOf. The options menu passes null text, so no toast shows.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Sets the repeat mode on the service, through its setter, and on the activity's playlist,
     * then persists the name under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service's playlist differs from the current one but is the same playlist as the new one, the
     * service's current index is used when it still points at the service's current item;
     * otherwise the current item is looked up in the new list by item, then by URI. The service's
     * playback state is copied across, and the new list becomes the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one, with no index or state
            // carried over.
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparison below.
                Playlist.prepare();
                // Both receivers assign playlist = newPlaylist before calling this method, so here
                // matches compares the service's list with the new one. When they match, the index
                // work is skipped, and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // If the service's index still points at the item the service reports as
                    // current, that index is reused; otherwise it is searched for below.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1, or one past the end of the new list, leaves the new
                    // playlist's own current index alone.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service's playlist is null, matches, or is the same playlist as
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button id. The cancel
     * listener covers back-press and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A request to show pause is honored only while the service holds this playlist. Otherwise the
     * play button shows, so a service busy with another playlist never shows pause here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause) {
            if (isPlayingThisPlaylist())
                showPause = true;
            else
                showPause = false;
        }

        // The buttons are looked up lazily, because onStop does not clear them and the controls
        // stub may not have inflated.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false without a bound cache service or a file name. Otherwise it asks the service
     * for the full path and tests that file on disk; an empty name gives false.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null URI is never new. When lastBadHtml is null, any non-null URI is.
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow on devices that need the write-settings grant. OK opens the
     * system screen for this package with request code 50. onActivityResult(50) then re-checks the
     * grant and continues with requestStorageAndSet using the stored pending values.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                                Radio68975.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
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
                });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queuing behind it. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "use the toolbar theme's primary color". If the theme attribute does not
     * resolve (id 0), themeColor keeps its previous value. toolbarTint becomes the theme's accent,
     * with themeColor passed as a fallback, and themeColor then tints the controls and the title
     * and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int defaultToolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (defaultToolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this,
                        defaultToolbarThemeId));
                color = themeColor;
            }
        } else
            themeColor = color;

        toolbarTint = themeColor;
        int defaultToolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (defaultToolbarThemeId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this,
                    defaultToolbarThemeId), themeColor);
        }

        // Views missing from the inflated controls layout are skipped, so the tint can run before
        // or without the stub.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, item not a live
     * stream, and for ringtones hasPhoneService(). Only then is SetRingtoneService started, with the
     * item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int itemIndex, int ringType) {
        // Make sure the card is mounted
        String cardState = Environment.getExternalStorageState();
        // Any state other than fully mounted, read-only included, stops here with a toast that
        // names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(cardState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null and falls to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    // Live streams cannot become ringtones. The toast uses getTypeLabel, which
                    // only accepts the three RingtoneManager types passed by callers here.
                    if (item.type.isLiveStream()) {
                        // This is a stream.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (ringType == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones can only be set on devices with a phone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily; a layout without it leaves the call a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Plays the row at position. The activity's playlist is moved to it and handed to the service,
     * then a play intent with TRACK_INDEX is sent. The item is read through the adapter, and
     * nothing is sent unless the adapter has an item there and the service exists. recyclerView
     * must already be set, as onCreate does.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The intent targets the service's own class and action, so the same intent works for
            // startService and, below, for bindService.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying set the title again, since it
            // only writes the title when this field is null.
            trackTitleView = null;
            // If not bound yet, the same intent is used to bind, and onServiceConnected refreshes
            // the UI, so updateNowPlaying is skipped here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText keeps the last title for onSaveInstanceState and for the stopped-state checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its label string. Alarm is tested first; ringtone and
     * notification come from the switch, and any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringType) {
        int labelId;
        if (ringType != RingtoneManager.TYPE_ALARM) {
            switch (ringType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringType);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Lowercases "Radio", so it returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
     * it afterwards. An empty playlist with the same path, id, shuffle mode and repeat OFF is
     * stored in the manager's static slot first, then the EXPAND intent is sent. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and either one stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68975_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68975/radio_playlist_378077_396765_68975";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The builder's playlist is stored in the manager's static slot before the intent is sent,
        // so it is already in place when the manager handles EXPAND.
        Radio68975_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68975_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68975_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68975_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68975_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68975_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the adapter at the current playlist, creating the adapter only once, and scrolls to
     * the row saved by savePlaybackState. It then carries out any pending auto-play, but only if
     * the service is stopped, or is paused on a different playlist, so something already running
     * here is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio68975));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // listIndex defaults to 0, so a first run starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same playlist; nothing plays, but
                // autoPlayTrack is still reset, so the request is dropped and not retried.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With neither request pending, the method returns early and leaves the flags as
                // they are.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Reached after either branch, so a play-first request is consumed even when the
            // service state blocked it.
            autoPlayPending = false;
        }
    }

    /**
     * This named preferences file holds the play modes. The list position and player state go to
     * getPreferences(MODE_PRIVATE) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the stored preference first, then the activity's playlist, then
     * the service, then SEQUENTIAL. A stored name must be a valid ShuffleMode constant, or valueOf
     * throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row and, with a playlist, its playback state name and current
     * index, into the activity's own preferences. refreshList reads listIndex back; no layout
     * manager means nothing is saved.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The value -1 comes back when no row is fully visible, for example with an empty
            // list, so 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Despite its name, this tests only that the service holds the same playlist as the activity,
     * not that it is playing. Every UI update from the service is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh action view is what shows the spinner. Without the menu item yet, the
     * request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else
            startLater = true;
        startProgressWhenReady = startLater;
    }

    /**
     * Resets both the seek bar and the time text; a missing seek bar still gets "0:00".
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Also drops any parked start request, so a menu recreated later does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Syncs title, time, progress ticking and play/pause buttons with the service, but only while
     * it holds this playlist. The title is written only when the cached title view is null,
     * meaning on first use or after playTrack or onStop; broadcasts keep it current otherwise.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            // A service without a track shows "0:00", but the buttons below are still updated.
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Any pending tick is removed before posting, so repeated calls keep a single
                    // once-a-second chain.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the current playlist in the manager's static slot and asks it to save to
     * Radio68975_playlist.json. The slot must be set before startService, because the manager
     * reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.action.SAVE", null, this,
                Radio68975_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68975_playlist.json");
        Radio68975_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative position, such as a row the adapter could not resolve, is ignored. Otherwise the
     * row plays and a Play event is logged.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68975");
    }

    /**
     * Context menu entries carry the row index as the item id and the action as the group id, as
     * onCreateTrackMenu adds them. Most cases return true themselves; only the play cases (14, 15)
     * and a started download-and-play (11) break out to the Play analytics at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 cannot be a row, so the superclass handles it.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1: {
                // Groups 1 to 3 start the ringtone flow for their sound type. Without the
                // write-settings grant, the settings screen comes first; otherwise the storage
                // permission step runs directly. A disabled feature still consumes the click.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, position);
                        return true;
                    } else {
                        requestWriteSettingsAndSet(1, position);
                        return true;
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, position);
                        return true;
                    } else {
                        requestWriteSettingsAndSet(2, position);
                        return true;
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, position);
                        return true;
                    } else {
                        requestWriteSettingsAndSet(3, position);
                        return true;
                    }
                }
                return true;
            }
            // Share builds its text with buildNowPlayingText. When that is empty, it falls back to
            // "listening to" plus the app name, then sends it as plain text through ACTION_SEND.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemText = buildNowPlayingText(audioItem);
                            if (itemText.length() == 0)
                                itemText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            // Add data to the intent, the receiving app will decide what to do with it.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            }
            // Group 6 (track info) only records the item and shows the progress dialog;
            // onPrepareDialog(3) starts the matching fetch task.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Both ids play the row through playTrack and then fall to the analytics after the
            // switch.
            case 14:
            case 15: {
                playTrack(position);
                break;
            }
            // Pause and stop (16, 17) act only when the service is on this playlist and the row is
            // its current one; other rows are silently consumed.
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Group 18 restarts a track from the beginning. If the row is the one playing here,
            // the player is released first. A bound cache service stores progress 0 for the row's
            // URI, and the list redraws to show it. Without a cache service on another row,
            // nothing changes.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean restartItem;
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        restartItem = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        restartItem = true;
                    } else
                        restartItem = false;
                    if (restartItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Group 12 queues a download for downloadable, non-stream rows. With the cache service
            // bound the call is direct; otherwise the service is started with a DOWNLOAD intent
            // and AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            }
            // Cancelling a download (13) needs the bound cache service; there is no intent
            // fallback.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                return true;
            }
            // Group 19 deletes the cached copy, directly when bound and through a DELETE intent
            // otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            }
            // Group 11 downloads and then plays. A PLAY intent for AudioService is wrapped in a
            // PendingIntent, along with a second PendingIntent that lets the service reload the
            // playlist, and the cache service fires it once the download finishes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator is used because PendingIntents
                        // that differ only in extras match each other, and a reused code would
                        // hand back an older intent with stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist plist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (plist != null)
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", plist.id);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68975_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);

                        // Make an intent to be used by the service to load the playlist.
                        Intent loadIntent = Radio68975_PlaylistManager.createLoadIntent(this, "Radio68975_playlist.json");
                        // The load intent gets its own fresh request code, for the same reason.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadIntent,
                                0);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);
                        // A null PendingIntent ends with the "unable to start audio service"
                        // toast, and no download starts.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                // The AudioCacheService can bring up the player.
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // The AudioCacheService isn't bound; start it with the play intent.
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            // This break, unlike the returns, reaches the Play analytics after the
                            // switch.
                            break; // From this case of the switch statement.
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68975");
        return true;
    }

    /**
     * Builds the screen and restores state. The steps run in order: inflate the controls stub,
     * wire the buttons, set up the list, restore dialog and menu flags, read AutoPlayTrack, and
     * then decide where the playlist comes from. If the manager is idle, an expandable playlist is
     * requested from it, and anything else is built from the resource arrays at once. If the
     * manager is busy, the result is awaited and the spinner starts when it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68975_activity_title);

        // The controls layout is inflated into the music_controls stub here, so the play, pause
        // and stop lookups below can find their buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id its own layout gives it.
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

        // The layout must contain the recycler id; the calls below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // True when the info dialog was showing or a fetch was pending, so the playlist is then
        // loaded with maximum age 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item counts as a fetch in progress even when the dialog flag was
            // false.
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is applied right away, before the service connects and refreshes it.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent. The row is played later, once the service and the
            // playlist both exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading, the receivers registered in onStart pick up its
        // result, so nothing new is requested.
        if (!Radio68975_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68975_track_types,
                    R.array.Radio68975_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no dialog sends 86400000 ms (one day). A recreation
                // with the info dialog open sends 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68975/radio_playlist_378077_396765_68975";
                // A non-expandable playlist is built synchronously from the four track resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68975_track_files,
                        R.array.Radio68975_track_titles,
                        R.array.Radio68975_track_descriptions,
                        R.array.Radio68975_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags stand. Only a fresh start while the manager is busy
            // recomputes them.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68975_track_types,
                        R.array.Radio68975_track_files);
            if (Radio68975_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // The value -1 asks applyToolbarColor for the theme's default primary color;
        // onToolbarSwatchReady may later pass a real color.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68975_activity_title);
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsAndSet. If the grant is now held and a
        // choice is pending, the flow continues with the storage step; otherwise the pending
        // values are dropped. The superclass sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    requestStorageAndSet(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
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
     * Handles the control buttons. Play hands the activity's playlist to the service and plays its
     * current index. Pause and stop send the service's own actions. Previous and next move the
     * service when it holds this playlist, and otherwise move only the list's current index
     * without playing. The shuffle and repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == null)
            return;

        int id = clickedView.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // With no playlist, the play intent asks for track 0.
                int chosenTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", chosenTrack);
                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68975");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(playerIntent);
            }
        } else if (id == R.id.prev) {
            // When another playlist owns the service, only the activity's playlist moves, and the
            // list redraws to show the new current row.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap always lands on one of the
            // two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
            // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
            switch (((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Builds a row's context menu. The group id is the action and the item id is the row, matching
     * onContextItemSelected. An invalid row gets an empty menu; a row with no item gets the
     * generic header and no info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs hasPhoneService() to be true, the same condition
            // startSetRingtoneService checks for ringtones.
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone entry needs hasPhoneService(), the same condition
                // startSetRingtoneService checks for ringtones.
                menu.add(1,
                        position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing visible the item is forced into the action bar with the share icon;
        // otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and its reference is stored so
        // the spinner can expand it; a parked request starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            // Clearing the reference makes later start and stop calls skip the action view.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retValue = super.onCreateOptionsMenu(inflater, menu, true);

        return retValue;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again into the same content ad layout used in onCreate.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch task is cancelled and the service reference dropped, so late callbacks and the
     * progress runnable find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Only some items set handled; the shuffle items do not, and the
     * repeat items only do when a playlist exists, so those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows the "no current track" toast.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;
            }
            // The list position is saved before the expand, because refreshList later scrolls back
            // to it when the expanded playlist arrives.
            case R.id.refresh: {
                handled = true;

                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Refresh", "Radio68975");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            }
            // Share prefers the service's now-playing text, unless it equals the no_track string,
            // and appends the URI for remote items. That is used even when the service is on
            // another playlist. Without a service track, the activity's current row is used, and
            // the final fallback is "listening to" plus the app name.
            case R.id.share: {
                handled = true;
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            }
        }

        if (handled)
            return true;
        return super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * The list position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retValue = super.onPrepareOptionsMenu(menu);

        return retValue;
    }

    /**
     * Builds the managed dialogs. Id 2 holds the track info view, which is kept in trackInfoView
     * so onPrepareDialog and onSaveInstanceState can reach it. Id 3 is the indeterminate progress
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: { // Track information
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both the OK button and cancel clear the flag, so the dialog is
                                // not filled or restored after it closes.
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
                return dialog;
            }
            case 3: { // Progress on getting track information
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears the pending item.
                // removeDialog makes the next request build a new dialog; it runs only when a task
                // existed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Called when user cancels the dialog.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3); // Dismiss the progress dialog.
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the dialogs each time they are shown. For id 2, every section (artist, album, year,
     * server, description) shows its heading, rule and text only when its text is non-empty. For
     * id 3, showing the dialog is what starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Outside a showing state the dialog keeps whatever the view held before.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Have to wait for the view to get sized in order to scroll it.
                            final View viewFinal = trackInfoView;
                            // The scroll is posted because the ScrollView has no size until
                            // layout, and scrolling earlier would not stick.
                            final ScrollView scrollView = (ScrollView) viewFinal.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            // The fetch is chosen by item kind. A live stream uses StreamInfoTask on its URI
            // unless that URI is lastBadHtml, in which case the info shows at once without server
            // data. An asset opens its file from the assets folder for MetadataLoadTask. Any other
            // item uses RemoteInfoTask on its URI.
            case 3: {
                AudioItem requestItem = pendingItem;
                if (requestItem != null) {
                    if (requestItem.type.isLiveStream()) {
                        // This is a stream.
                        if (isNewTrackInfo(requestItem.uri)) {
                            // The pending fields are set before execute, so the dialog's cancel
                            // listener and onDestroy can cancel the task.
                            pendingItem = requestItem;
                            Radio68975LoadListener listener = new Radio68975LoadListener(this, requestItem);
                            StreamInfoTask requestTask = new StreamInfoTask(listener);
                            pendingTask = requestTask;
                            requestTask.execute(new String[]{requestItem.uri});
                        } else {
                            // The stream's 7.html was bad before. Show the track without metadata.
                            showTrackInfo(requestItem, TrackMetadata2.getEmptyStreamInfo());
                        }
                        break;
                    }
                    // This is not a stream.
                    pendingItem = requestItem;
                    Radio68975MetadataCallback listener = new Radio68975MetadataCallback(this, requestItem);
                    if (requestItem.isAsset()) {
                        MetadataLoadTask loadTask = new MetadataLoadTask(listener);
                        pendingTask = loadTask;
                        try {
                            String itemSource = requestItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item URI. For
                            // example, folder "Radio68975" and URI "a.mp3" give
                            // "Radio68975/a.mp3"; an empty or missing folder uses the URI alone.
                            String filename = ((folder != null) && !"".equals(folder))
                                    ? folder + "/" + itemSource
                                    : itemSource;
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            loadTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending fields are cleared and
                            // an error runnable is posted instead of starting the task.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio68975ErrorRunnable(this, requestItem));
                            }
                        }
                        break;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{requestItem.uri});
                } else {
                    // A missing pending item posts a toast runnable and logs the error event.
                    if (handler != null) {
                        handler.post(new Radio68975ToastRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * The codes 1, 2 and 3 come from requestStorageAndSet and pick the ringtone type. The row
     * comes from pendingItemIndex, since the callback has no item of its own. A denial or an empty
     * result array does nothing, and every result clears the pending values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case (1):
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case (2):
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case (3):
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Auto-refresh applies to expandable playlists only. An EXPANDED status triggers a new expand,
     * and SAVED reloads the file with a one-day maximum age. Any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            // Auto-refresh.
            PlaylistStatus status = Radio68975_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist is saved. Load it.
                long maxAgePlaylistMillisecs = 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 gives 86400000 ms, the same one-day age onCreate uses.
                loadPlaylist(maxAgePlaylistMillisecs);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the ones onCreate reads. The pending item is written only when non-null, so a
     * restored bundle without it means no fetch was running. The dialog's scroll offset is
     * captured only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View parent = trackInfoView.findViewById(R.id.scrollview);
            if (parent != null) {
                trackInfoScrollY = parent.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart or a playTrack call before
            // the connection arrives does not bind again.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. onServiceConnected then hands over
            // the playlist and runs any pending auto-play.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // The return value becomes the flag, so onStop only unbinds a bind the system
            // accepted.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if absent and is set back to null when onStop
        // unregisters it, so start/stop cycles never double-register. All three use the app-local
        // LocalBroadcastManager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On a first start the service is not connected yet, so this does nothing until
        // onServiceConnected.
        updateNowPlaying();
    }

    /**
     * Undoes onStart and parks the UI. An expanded playlist is saved unless the manager is already
     * saving. The cache task is cancelled, both services are unbound, the receivers are
     * unregistered, the cached views are dropped, and the progress ticks, blinking and refresh
     * spinner are stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio68975_PlaylistManager.isSaving(this)) {
            // The current playlist has been expanded. Save it.
            savePlaylist();
        }

        // The task is cancelled before the unbind, so its loop and onPostExecute stop touching the
        // cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Dropping the title view makes the next updateNowPlaying rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the progress updates and, while paused, the blinking.
        if (timeCurrentView != null) {
            // The time text is left visible, so a stop during a blink's hidden phase does not
            // leave it hidden.
            timeCurrentView.removeCallbacks(progressUpdater);
            if (titleBlinker != null) {
                titleBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        stopRefreshAnimation();
    }

    /**
     * A real swatch color also paints the controls background. The title text color always goes to
     * applyToolbarColor, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // The title text color parameter is the title text color of the toolbar.
        applyToolbarColor(titleTextColor);
    }

    /**
     * This empty override does not call the superclass, so its leave-hint handling does not run
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings AudioCacheService's per-URI records into line with storage and the player on a
     * background thread. For each playlist row with a cache record: a cached entry whose file is
     * gone becomes uncached; a DOWNLOADED entry becomes cached if its file exists and NONE if not.
     * When the service exists, QUEUED rows are queued when downloads are allowed, stale PLAYING or
     * STREAMING marks become STOPPED, and the row the service is on gets its live state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio68975 activity;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts as readable, because only the existence of files
                // is checked.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    // When the service plays another playlist, an empty item stands in as its
                    // current item. Both uses below test streaming first, so currentTrack only
                    // matters while streaming is true.
                    boolean streaming = playlist.isSamePlaylist(currentService.getPlaylist());
                    AudioItem audioItem;
                    if (streaming)
                        audioItem = currentService.getCurrentItem();
                    else
                        audioItem = AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String URI = item.uri;
                            boolean currentTrack = item.isSameAs(audioItem);

                            if (activity.audioCacheService.hasItem(URI)) {
                                // This item is cached. Determine its status.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(URI);
                                if (cacheItem.cached) {
                                    // Verify that the cached file exists.
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        // The cached file doesn't exist. Mark it as not cached.
                                        activity.audioCacheService.setItemCached(URI, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // The cached file exists as expected. Mark it as cached.
                                        activity.audioCacheService.setItemCached(URI, true);
                                    } else {
                                        // The cached file doesn't exist.  Mark it as not cached.
                                        activity.audioCacheService.setItemStatus(URI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading only when NetworkState allows it,
                                // and only for downloadable non-stream items.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // Start downloading.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // Example: the service moved to another row, but this row is
                                    // still marked PLAYING, so it becomes STOPPED.
                                    if (!streaming || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(URI, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row the service is on is synced whether or not it has a cache
                            // record.
                            if (streaming && currentTrack) {
                                CacheItem.CacheState newState;
                                if (currentService.isPlaying()) {
                                    // Track is playing.
                                    if (currentService.isStreaming()) {
                                        // Track is being streamed.
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        // Sync playing state to service state.
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A track neither playing nor paused, such as a stopped or
                                    // preparing one, keeps its status; continue skips the write
                                    // and the changed flag.
                                    if (!currentService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(URI, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run; no download is queued and no
                    // playback state changes.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String URI = item.uri;
                            if (activity.audioCacheService.hasItem(URI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(URI);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemCached(URI, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemCached(URI, true);
                                    else
                                        activity.audioCacheService.setItemStatus(URI, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list redraws only when a record changed and the task was not cancelled, so
            // nothing runs after onStop.
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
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
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service
     * holds this playlist. STATE_CHANGED switches buttons, blinking and progress, POSITION_CHANGED
     * moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean service = isPlayingThisPlaylist();
            if (!service)
                return;

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Playing shows pause, restarts the progress chain through updateNowPlaying,
                    // and stops the blink with the time visible.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (timeCurrentView != null) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    // Stopped clears the progress, shows play, stops the blink, and blanks the
                    // title unless it already reads "No track".
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            if (timeCurrentView != null) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Blank the title unless it already shows "No track".
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button early and resets the progress to zero for
                    // the new track.
                    case Preparing:
                        // Show either the currently playing item or the text "No track" (if that's not obvious).
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (timeCurrentView != null) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0; only the time text updates when there
                // is no seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "No track". Non-empty text is blanked while the player is
                // stopped, unless the title already reads "No track". Example: stopped with title
                // "Song" and text "Song" gives "".
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track)))
                            // The player is stopped. Blank the title.
                            text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the activity's playlist with
     * the one in the manager's static slot, with repeat OFF and the stored shuffle mode, then sync
     * the service and redraw the list. NOT_LOADED falls back to an expand. ERROR reads the status,
     * and only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded. Update the UI to use it.
                boolean switchToLoadedService = false;
                // This test runs before playlist is replaced, so it compares the service's
                // playlist with the old one: a service with no playlist, or one holding the
                // previous version, switches to the new one.
                if (audioService != null)
                    switchToLoadedService = (audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // The new playlist is read from the manager's static slot, not from the intent. A
                // null slot leaves the current playlist in place.
                Playlist newPlaylist = Radio68975_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // The playlist is synced before refreshList, so any auto-play there already
                    // sees the service holding the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is written straight back to its file.
                    savePlaylist();
                    if (switchToLoadedService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap, the title, time and buttons follow the service, and a paused
                    // player starts the blink again.
                    updateNowPlaying();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded. Just expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded result gets the same swap as LOADED, without the save and the UI
                // refresh. The spinner stops even when the slot is empty.
                boolean switchToLoadedService = false;
                if (audioService != null)
                    switchToLoadedService = (audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio68975_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (switchToLoadedService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68975.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Loading
                // and saving errors are ignored, and only ERROR_EXPANDING stops the spinner.
                String value = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
