/*
 * Shows a list of audio tracks, builds or loads their Playlist, and plays them through a bound
 * AudioService while a bound AudioCacheService keeps track of downloaded copies. onStart binds
 * both services and registers three local receivers. onStop saves an expandable playlist, cancels
 * the cache sync, unbinds the services and unregisters the receivers, so each start is undone by
 * the next stop. Radio68961_PlaylistManager loads and expands playlists; it passes the result back
 * through its static loaded-playlist slot and a broadcast, which PlaylistManagerReceiver applies
 * to the list and to the service. Player broadcasts update the title, time text, seek bar and
 * play/pause buttons, and context-menu actions set sounds, share, manage cached copies or open a
 * track info dialog.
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

public class Radio68961 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Static, so its value is shared by every instance of this activity rather than kept per
     * screen.
     */
    private static boolean controlsEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady when a real swatch color arrives; it then paints the
     * music_controls row.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitleText. It is saved as "StatusText" and restored in onCreate,
     * and the Stopped and now-playing branches compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Reference taken from the binder in onServiceConnected and dropped in onDestroy. Nearly every
     * playback path checks it for null, because clicks and broadcasts can arrive before the
     * binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the bindService result in onStart and again on connection. onStop unbinds only
     * while it is true, and onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only one sync task is held. Each cache connection starts a new one, and onStop cancels it
     * and clears the reference.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of dialog 2. fillTrackInfo or the metadata callback
     * fills them, and they are saved to the bundle so a recreated activity can show the dialog
     * again with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. When it is saved in the
     * bundle, onCreate treats the fetch as pending and loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the info dialog. Cancelling dialog 3 or destroying the activity cancels it
     * with interruption allowed.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Uri whose stream info last failed with an HTTP or bad-HTML error. isNewTrackHtml then
     * refuses to fetch it again, and the dialog shows empty stream info instead. Being volatile, a
     * write from another thread becomes visible to readers on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding by the
     * playlist manager. It decides whether onStop saves the playlist and whether onRestart reloads
     * it; it is kept across recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are present. It is
     * cleared after that attempt in onServiceConnected or refreshList, whether or not playback
     * started.
     */
    private boolean playFirstPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the options menu existed.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is known, and the flag is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and forgets refreshMenuItem, so
     * later animation requests only set startProgressWhenReady.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be the same object the service plays, because
     * onServiceConnected adopts the service's instance when both describe the same playlist.
     */
    private Playlist playlist;
    private TrackInfoTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and the
     * share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) kept while a permission dialog, a
     * system permission request or the write-settings screen is open. -1 means nothing is pending;
     * every cancel or result path resets it.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position whose sound is being set, paired with pendingPermissionType and reset to
     * -1 in the same places.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart; it defaults to STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB color used for the control icons and the title and time text until applyToolbarTheme
     * changes it.
     */
    private int textColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;
    /**
     * serviceBound is true after onServiceConnected. serviceStarting marks a bindService call
     * still waiting, so onStart and playTrack do not bind twice. onStop unbinds when either flag
     * is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The four permission flags decide which entries onCreateTrackMenu offers, and
     * onContextItemSelected checks them again before acting. Share is on by default; the three
     * sound types are off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blink. Each tick shows the time view when it is true and hides it when false,
     * then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. Dialog changes requested
     * by background callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once, either on service connection or in refreshList, and then reset to -1. It takes
     * priority over playFirstPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connection it reconciles the activity's playlist with the
     * service's and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder exposes the service through serviceRef; the result can be null, which the
            // following checks allow for.
            Radio68961.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio68961.this.serviceBound = true;
            Radio68961.this.updateNowPlaying();
            // Playback of this playlist is paused, so the time text starts blinking again; onStop
            // stopped the blink when the screen was hidden.
            if (Radio68961.this.audioService != null && Radio68961.this.isPlayingPlaylist() && Radio68961.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio68961.this.startBlink();
            }
            // Reconciles playlists only once both exist. If the service holds a non-empty playlist
            // that isSamePlaylist with ours, the service's instance replaces ours so the list
            // shows its current index and state. A different non-empty playlist in the service is
            // left alone.
            if (Radio68961.this.playlist != null && Radio68961.this.audioService != null) {
                final Playlist playlist = Radio68961.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio68961.this.playlist.isSamePlaylist(playlist)) {
                        Radio68961.this.playlist = playlist;
                        // The service is given player type 3 with auto-play turned off every time
                        // it receives this playlist from this screen.
                        Radio68961.this.audioService.playerType = 3;
                        Radio68961.this.audioService.setAutoPlay(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter) Radio68961.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so ours is handed over.
                    Radio68961.this.audioService.setPlaylist(Radio68961.this.playlist);
                    Radio68961.this.audioService.playerType = 3;
                    Radio68961.this.audioService.setAutoPlay(false);
                }
                // A requested track wins over the play-first request, and both are cleared here so
                // they run only once.
                if (Radio68961.this.autoPlayTrack >= 0) {
                    Radio68961.this.playTrack(Radio68961.this.autoPlayTrack);
                    Radio68961.this.autoPlayTrack = -1;
                    Radio68961.this.playFirstPending = false;
                    return;
                }
                if (Radio68961.this.playFirstPending) {
                    Radio68961.this.playTrack(0);
                    Radio68961.this.playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio68961.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Once it is bound, the service is pointed at its data files
     * and a CacheSyncTask brings the cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio68961.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio68961.this.cacheBound = true;
            Radio68961.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio68961.this.cacheService.requestLoad("Radio68961_cache.dat");
            // The task reads playlist and audioService from this activity. If the playlist has not
            // loaded yet, it finds nothing to sync and returns false.
            Radio68961.this.cacheTask = new CacheSyncTask();
            Radio68961.this.cacheTask.activity = Radio68961.this;
            Radio68961.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio68961.this.cacheBound = false;
            Radio68961.this.pendingTask = null;
        }
    };
    /**
     * Each tick flips currentTimeView between visible and invisible to show that playback is
     * paused. stopBlink stops the timer and forces the view visible so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio68961.this.currentTimeView != null) {
                TextView currentTimeView;
                int visibility;
                if (Radio68961.this.blinkVisible) {
                    currentTimeView = Radio68961.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    currentTimeView = Radio68961.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                Radio68961.this.blinkVisible = !Radio68961.this.blinkVisible;
            }
        }
    });
    // Refreshes the seek bar and time text once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio68961.this.audioService != null) {
                if (Radio68961.this.seekBar != null) {
                    final int position = Radio68961.this.audioService.getPosition();
                    // A position of -1 means the service has no position to report; the time then
                    // reads 0:00. For example, 75 seconds of playback is passed to
                    // TimeFormatter.format to build the time text.
                    if (position != -1) {
                        Radio68961.this.seekBar.setProgress(position);
                        Radio68961.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio68961.this.seekBar.setProgress(position);
                        Radio68961.this.setTimeText("0:00");
                    }
                    if (Radio68961.this.audioService.isPlaying()) {
                        Radio68961.this.seekBar.postDelayed(Radio68961.this.progressUpdater, 1000L);
                    }
                    return;
                }
                final int position = Radio68961.this.audioService.getPosition();
                if (position != -1) {
                    Radio68961.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio68961.this.setTimeText("0:00");
                }
                if (Radio68961.this.audioService.isPlaying()) {
                    Radio68961.this.currentTimeView.postDelayed(Radio68961.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text from title, album, artist and year. For example, "Song", "Album", ""
     * and "1999" give "Song (Album, 1999)". Numbered items get the path after a space. Without a
     * title the path is used alone. A non-empty result is passed through the listening_to string.
     */
    private String buildTrackLabel(final AudioItem item) {
        String label = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    // An example without album: title "Song", artist "Band" and year "2001" give
                    // "Song (Band, 2001)". When all three are empty, the title stands alone with
                    // no parentheses.
                    String titleWithInfo = title + " (";
                    if (hasAlbum) {
                        titleWithInfo += album;
                        if (hasArtist) {
                            titleWithInfo = titleWithInfo + ", " + artist;
                        }
                        if (hasYear) {
                            titleWithInfo = titleWithInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        titleWithInfo += artist;
                        if (hasYear) {
                            titleWithInfo = titleWithInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        titleWithInfo += year;
                    }
                    text = titleWithInfo + ")";
                }
                // For a remote item the uri follows the text. With title "Song" and no other
                // fields, the label is "Song" followed by a space and the uri.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    label = text + item.uri;
                } else {
                    label = text;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // An empty result tells callers to fall back to the app-name share text; a null item or an
        // item with neither title nor uri gives that.
        return label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
    }

    /**
     * Second step of setting a sound, reached once write-settings access is in place. requestCode
     * 1, 2 or 3 picks ringtone, notification or alarm. Without storage permission it either
     * explains the need first or requests it directly. The request carries the same code, so
     * onRequestPermissionsResult can finish the job.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system says a rationale is due, so a dialog comes first. Only its positive
            // button goes on to the actual request; negative, other buttons and cancel clear the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio68961.this.pendingPermissionType = -1;
                                Radio68961.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio68961.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio68961.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Radio68961.this.pendingPermissionType = -1;
                                Radio68961.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio68961.this.pendingPermissionType = -1;
                        Radio68961.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Requested directly with the same code. onRequestPermissionsResult then uses
            // pendingTrackIndex, so the pending fields are left set here.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // Permission is already granted, so the sound is set at once. Codes other than 1 to 3 do
        // nothing, and the pending state is cleared in every case.
        switch (requestCode) {
            case 1: {
                this.setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its age limit. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. onCreate passes 0 or 86400000 (24 hours), and
     * onRestart passes 86400000.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.action.LOAD", null, this, Radio68961_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68961_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Completes a live-stream info fetch. The task fields are cleared at once. The dialog swap is
     * posted to the handler so it runs on the main thread: the progress dialog 3 is removed and
     * then dialog 2 is shown. The analytics label records whether the uri is different from the
     * last failed one.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio68961.this.removeDialog(3);
                    Radio68961.this.fillTrackInfo(audioItem, info);
                    Radio68961.this.trackInfoScrollY = 0;
                    Radio68961.this.showingTrackInfo = true;
                    Radio68961.this.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", Radio68961.this.isNewTrackHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * the same object, then stores the enum name under PLAYLIST_MODE for getPlaylistMode.
     * Options-menu callers pass a null message, so no toast appears.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service is told through setRepeatMode and the
     * preference key is REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog 2 fields for a live stream. Artist, album and year are always cleared
     * because stream info has none. A null info, or the shared empty-info object compared by
     * identity, leaves only the track title and description.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackMetadata2 info) {
        String shoutcast;
        if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
            final String lineSeparator = System.getProperty("line.separator");
            String title;
            if (info.getSongTitle().length() > 0) {
                // With a song title the dialog title becomes the track title, a blank line, then
                // the song title; for example "Station", empty line, "Now Song".
                title = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                title = audioItem.title;
            }
            this.trackInfoTitle = title;
            // Five lines built from the stream info: online or offline status, current and unique
            // listeners, peak, maximum, and bitrate. Any non-zero status counts as online.
            shoutcast = this.getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator + this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator + this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The same click listener serves both buttons, so each caller switches on the button id to
     * tell them apart.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces the play button only when the service is playing this screen's
     * playlist. Playback of another playlist therefore still shows play here. Buttons are looked
     * up lazily because onStop does not clear them but they may not exist before inflation.
     */
    private void updatePlaybackButtons(final boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose cached file path from the
     * service exists on disk.
     */
    private boolean isCachedFileValid(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedPath(path)).exists();
    }

    /**
     * False for a null path. For any other path, true unless it equals the uri that last failed,
     * so a failing stream is not fetched again until a different one fails.
     */
    private boolean isNewTrackHtml(final String path) {
        return path != null && !path.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound on devices that need the user to allow system-settings
     * changes. Confirming opens the system screen for this package with request code 50, and
     * onActivityResult continues from the pending fields. Negative, other buttons and cancel clear
     * them.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio68961.this.pendingPermissionType = -1;
                        Radio68961.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        Radio68961.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio68961.this.pendingPermissionType = -1;
                        Radio68961.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio68961.this.pendingPermissionType = -1;
                Radio68961.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service's
     * playlist does not match and describes a different playlist, nothing is handed over.
     * Otherwise the new list takes the service's current position and playback state before it
     * replaces the service's copy.
     */
    private void syncPlaylistWithService(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is still the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by uri; -1 means it was not found and the index is
                    // left alone.
                    int n = servicePlaylist.getCurrentIndex();
                    if (n == -1 || !AudioItem.areSame(servicePlaylist.getItem(n), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            n = playlist.indexOf(currentItem);
                            if (n == -1) {
                                n = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            n = -1;
                        }
                    }
                    if (playlist.isValidIndex(n)) {
                        playlist.setCurrentIndex(n);
                    }
                }
                // Runs whenever the service has a playlist, including the matching case, so the
                // list rows show the service's playing or paused state.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queuing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means the text color is taken from the toolbar theme. If that attribute is missing, the
     * previous textColor stays, initially 0xdfffffff (0xDFFFFFFF). The buttons are tinted with
     * SRC_IN, so only their shape takes the color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        // The secondary color starts equal to the text color. When the toolbar theme resolves, the
        // theme's accent is used instead, with the text color passed as that lookup's fallback.
        this.secondaryTextColor = this.textColor;
        final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), this.textColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Each failed check shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
     * reports back by broadcast to SetRingtoneReceiver.
     */
    private void setSystemSound(final int trackIndex, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use, since onStop does not clear it but the controls stub
     * may only just have been inflated.
     */
    private void setTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves this playlist's index first, so the playlist handed to the service already points at
     * the chosen track. The play intent carries the index explicitly as well. If the adapter has
     * no item at that position or the service is not bound, nothing is sent, but the index has
     * still moved.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title view makes the following updateNowPlaying look it up and
            // write the service's now-playing text, because that method only sets the title while
            // the view reference is null.
            this.trackTitleView = null;
            // startService alone does not give a binding, so an unbound screen binds with the same
            // intent and lets onServiceConnected refresh the display.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and restored
     * and later compared.
     */
    private void setTrackTitleText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException; every caller here passes
     * one of those three.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file afterwards. An empty playlist with this screen's path, id, stored shuffle
     * mode and repeat off is placed in the manager's static slot before the service starts, so the
     * result carries those settings. The refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68961_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio68961/radio_playlist_378077_396765_68961";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio68961_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68961_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68961_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68961_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68961_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68961_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards. It restores
     * the first visible row that saveListPosition stored under "listIndex", then runs any pending
     * auto-play, which needs both a playlist and a bound service.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68961));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist, so paused playback of this playlist is not restarted. autoPlayTrack is
                // consumed whether or not it played.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no pending request of either kind, playFirstPending is left as it is.
                if (!this.playFirstPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    /**
     * One preference file for shuffle and repeat modes, separate from getPreferences, which holds
     * this activity's list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode name wins. Without one, the playlist's mode is used, then the service's, and
     * finally SEQUENTIAL. Playlist.ShuffleMode.valueOf throws IllegalArgumentException if the
     * stored name is not a constant of the enum.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String storedMode = this.getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0. When a playlist
     * exists, its playback state name and current index are stored in the same commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist with this
     * screen's. Buttons, broadcasts and prev/next all use this to ignore playback started
     * elsewhere.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API level 23 changing system sounds needs the user's write-settings grant; older
     * versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device without telephony. A missing TelephonyManager counts
        // as having it.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, the request is remembered in startProgressWhenReady
     * and carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Puts the seek bar and the time text back to zero when playback stops.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Also drops any deferred request, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Runs only while the service plays this screen's playlist. The title is written only while
     * trackTitleView is null, which holds after onStop or playTrack cleared it. The progress loop
     * is removed before being posted again, so repeated calls never leave two loops running.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                // A service without a track shows 0:00, but the play and pause buttons below are
                // still refreshed.
                this.setTimeText("0:00");
            }
            this.updatePlaybackButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever is in its static slot, so the current playlist is put there
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.action.SAVE", null, this, Radio68961_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68961_playlist.json");
        Radio68961_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The time view is made visible after stopping so the blink cannot leave it hidden.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions are ignored; any other position is passed to playTrack.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68961");
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio68961_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68961");
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Flips between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                if (id == R.id.indicator_shuffle) {
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist
                    // or mode counts as OFF, so the first press selects ONE_TRACK.
                    final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            // With write-settings access the flow goes straight to the
                            // storage-permission step. Otherwise the settings screen comes first,
                            // and onActivityResult resumes from the pending code and track.
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    final String label = this.buildTrackLabel(item);
                                    // An empty label falls back to listening_to with the app name,
                                    // so the shared text is never empty.
                                    final String shareText = label.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : label;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Download, then play. Only downloadable items that are not live
                            // streams qualify. A PendingIntent that plays this row in AudioService
                            // is attached to the download; a second PendingIntent to reload the
                            // playlist from JSON travels inside it.
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Each PendingIntent gets a new request code from
                                        // IdGenerator. With flags 0 an equal intent under the same
                                        // code would return the existing PendingIntent rather than
                                        // one with these extras.
                                        final int requestCode = IdGenerator.next();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = item.title;
                                        final Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68961_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Radio68961_PlaylistManager.createLoadIntent(this, "Radio68961_playlist.json");
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                        if (playPendingIntent != null) {
                                            // With the cache service bound, the download is
                                            // requested directly. Otherwise the same request is
                                            // sent as a DOWNLOAD intent with AUTOPLAY true. Either
                                            // path breaks out of the inner switch and records a
                                            // "Play" event.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(item.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            final Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            this.startService(cacheIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Queues a download without auto-play, directly through the bound
                            // service or with a DOWNLOAD intent.
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.queueDownload(item.uri);
                                            return true;
                                        }
                                        final Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Cancelling needs the bound cache service; without it the selection
                            // is consumed and nothing happens.
                            case 13: {
                                if (this.playlist != null && this.cacheService != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Both groups play the row and, like group 11, reach the "Play"
                            // analytics event below. The other groups leave through break groups
                            // or a return and skip it.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause (16) and stop (17) act only on the row the service is
                            // currently playing from this playlist, so another row's menu cannot
                            // stop unrelated playback.
                            case 16: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            // Resets the stored playback progress of a row to 0. If the row is the
                            // one playing, the player is released first. The rows are redrawn when
                            // something changed and an adapter exists.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.releasePlayer();
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            // Deletes a row's cached file, directly or through a DELETE intent
                            // when the cache service is not bound.
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCached(item.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68961");
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio68961_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates to nothing is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        // True when the saved state held a track whose info was still being fetched.
        boolean trackInfoPending = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every creation, including recreation, so the same intent can request
            // auto-play again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // If the manager is not already busy, an expandable playlist is loaded asynchronously.
        // Otherwise the playlist is built synchronously from resource arrays and shown at once. If
        // the manager is busy, the screen waits for its broadcast.
        if (!Radio68961_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68961_track_types, R.array.Radio68961_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                // Max age 0 while the info dialog is open or pending, 86400000 (24 hours)
                // otherwise.
                if (this.showingTrackInfo || trackInfoPending) {
                    n = 0L;
                }
                else {
                    n = 86400000L;
                }
                this.startPlaylistLoad(n);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio68961/radio_playlist_378077_396765_68961";
                final Playlist.PlaylistBuilder withResources = playlistBuilder.fromResources(this, R.array.Radio68961_track_files, R.array.Radio68961_track_titles, R.array.Radio68961_track_descriptions, R.array.Radio68961_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; a restored instance keeps its saved
            // flags. An expansion already running resumes the refresh animation.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68961_track_types, R.array.Radio68961_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio68961_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Rotation at creation time, kept in lastRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarTheme to take the text color from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio68961.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio68961.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio68961.this.trackInfoTask != null) {
                            Radio68961.this.trackInfoTask.cancel(true);
                            Radio68961.this.trackInfoTask = null;
                            Radio68961.this.trackInfoItem = null;
                            Radio68961.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList returns to the same
                // row once the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68961");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text, ignoring empty text and
                // the no_track placeholder, with the uri appended for remote items. Without a
                // service track it uses the label of this playlist's current item. If all are
                // empty it falls back to the app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                else {
                    shareText = text;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position on every pause, so refreshList after recreation scrolls back.
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out. It is
                        // done only when the description section is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio68961.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        }
        else if (id == 3) {
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                // Live streams use StreamInfoTask unless their uri failed last time. In that case
                // empty stream info is shown at once through showTrackInfo.
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isNewTrackHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamInfoTask.LoadListener streamInfoCallback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 info) {
                                Radio68961.this.showTrackInfo(trackInfoItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only HTTP and bad-HTML errors mark the uri as failing, which
                                // makes the next request for it skip the network.
                                if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackInfoItem.uri });
                        return;
                    }
                    this.showTrackInfo(trackInfoItem, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                // Shared by the asset and remote metadata tasks. It closes the progress dialog and
                // opens dialog 2 with title, artist, album, year and description. A null metadata
                // object leaves artist, album and year empty.
                final MetadataCallback trackInfoCallback = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        trackInfoTask = null;
                        Radio68961.this.trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackInfoItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                };
                if (trackInfoItem.isAsset()) {
                    final MetadataLoadTask metadataLoadTask = new MetadataLoadTask(trackInfoCallback);
                    this.trackInfoTask = metadataLoadTask;
                    try {
                        final String path = trackInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset name; folder
                        // "music" and path "a.mp3" give "music/a.mp3".
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        metadataLoadTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio68961.this.removeDialog(3);
                                    Radio68961.this.fillTrackInfo(trackInfoItem, null);
                                    Radio68961.this.trackInfoScrollY = 0;
                                    Radio68961.this.showingTrackInfo = true;
                                    Radio68961.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets have their metadata read from
                // the uri by RemoteInfoTask.
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { trackInfoItem.uri });
                return;
            }
            // No track was stored, so the progress dialog is just removed, posted to the main
            // thread.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio68961.this.removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Radio68961_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The START action binds the cache service; on connection cacheConnection starts the
            // sync task.
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            this.cacheBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // LocalBroadcastManager keeps these broadcasts inside the app process, and onStop
            // unregisters each receiver.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio68961_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // onServiceConnected starts the blink again for paused playback.
        this.stopBlink();
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            this.backgroundColor = color;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = false;
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service is updated only if it has
                // no playlist or holds the one this screen showed until now.
                if (Radio68961.this.audioService != null && (Radio68961.this.audioService.getPlaylist() == null || Radio68961.this.audioService.getPlaylist().isSamePlaylist(Radio68961.this.playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio68961.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio68961_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio68961.this.playlist = loadedPlaylist;
                    Radio68961.this.playlist.repeatMode = repeatMode;
                    Radio68961.this.playlist.shuffleMode = playlistMode;
                    Radio68961.this.syncPlaylistWithService(Radio68961.this.playlist);
                    Radio68961.this.refreshList();
                    // A loaded playlist is saved straight back; an expanded one was already saved
                    // by the manager because expandPlaylist set SAVE_AFTER_EXPANDING.
                    Radio68961.this.savePlaylist();
                    if (updateService) {
                        Radio68961.this.audioService.setPlaylist(Radio68961.this.playlist);
                        Radio68961.this.audioService.playerType = 3;
                    }
                    Radio68961.this.updateNowPlaying();
                    // Reapplies the paused blink, since the new playlist instance may now match
                    // the service's.
                    if (Radio68961.this.audioService != null && Radio68961.this.isPlayingPlaylist() && Radio68961.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio68961.this.startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio68961.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio68961.this.audioService != null && (Radio68961.this.audioService.getPlaylist() == null || Radio68961.this.audioService.getPlaylist().isSamePlaylist(Radio68961.this.playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio68961.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio68961_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio68961.this.playlist = loadedPlaylist;
                    Radio68961.this.playlist.repeatMode = repeatMode;
                    Radio68961.this.playlist.shuffleMode = playlistMode;
                    Radio68961.this.syncPlaylistWithService(Radio68961.this.playlist);
                    Radio68961.this.refreshList();
                    if (updateService) {
                        Radio68961.this.audioService.setPlaylist(Radio68961.this.playlist);
                        Radio68961.this.audioService.playerType = 3;
                    }
                }
                Radio68961.this.stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app378077.Radio68961.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name that is not a constant of PlaylistStatus makes valueOf throw; a
                // missing status is ignored.
                final String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio68961.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio68961.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // State names map to AudioService.PlaybackState through valueOf, which throws for
                // a missing or unknown name. After any state the rows are redrawn so each row
                // shows its new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is being prepared: the title shows the new track, the pause button
                    // is shown, the blink stops and the time restarts at zero.
                    case Preparing: {
                        if (Radio68961.this.audioService != null) {
                            Radio68961.this.setTrackTitleText(Radio68961.this.audioService.getNowPlayingText());
                        }
                        Radio68961.this.updatePlaybackButtons(true);
                        Radio68961.this.stopBlink();
                        if (Radio68961.this.seekBar != null) {
                            Radio68961.this.seekBar.setProgress(0);
                        }
                        Radio68961.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio68961.this.resetSeekBar();
                        Radio68961.this.updatePlaybackButtons(false);
                        Radio68961.this.stopBlink();
                        // The title is blanked unless it already shows the no_track placeholder.
                        if (Radio68961.this.statusText != null && !Radio68961.this.statusText.equals(Radio68961.this.getString(R.string.no_track))) {
                            Radio68961.this.setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio68961.this.updateNowPlaying();
                        Radio68961.this.updatePlaybackButtons(true);
                        Radio68961.this.stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time until playback
                    // resumes or stops.
                    case Paused: {
                        Radio68961.this.updatePlaybackButtons(false);
                        Radio68961.this.startBlink();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Radio68961.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // The service sends the new position in SEEK_POSITION, 0 when missing, and both
                // the seek bar and the time text follow it.
                if (Radio68961.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    Radio68961.this.seekBar.setProgress(position);
                    Radio68961.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio68961.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, real
                // text is replaced by a blank title unless the title shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio68961.this.getString(R.string.no_track);
                }
                else if (Radio68961.this.audioService != null && Radio68961.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio68961.this.statusText != null && !Radio68961.this.statusText.equals(Radio68961.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio68961.this.setTrackTitleText(nowPlayingText);
            }
            else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // ERROR puts the service's message in the title; a missing message leaves the
                // title unchanged.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio68961.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute; doInBackground reads the playlist, both services and the
         * file check through it.
         */
        Radio68961 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            // Playlist and service are read once at the start, so later changes on the activity do
            // not affect this run.
            final Playlist playlist = this.activity.playlist;
            AudioService currentService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final String storageState = Environment.getExternalStorageState();
                // Read-only media counts as readable, since checking cached files only needs read
                // access.
                final boolean readable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Whether queued downloads may start now; it is read once for the whole loop.
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // The player's current item is compared only when the player holds this playlist.
                // Otherwise samePlaylist is false and the current-track step below is skipped for
                // every row.
                if (currentService != null) {
                    // The player's current item is compared only when the player holds this
                    // playlist. Otherwise samePlaylist is false and the current-track step below is skipped
                    // for every row.
                    final boolean samePlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    final AudioItem current = samePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            final boolean sameTrack = item.isSameAs(current);
                            if (this.activity.cacheService.hasItem(path)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(path);
                                // A cached flag survives only on readable storage with the file
                                // present on disk. A DOWNLOADED item is promoted to cached under
                                // the same test, or reset to NONE.
                                if (cacheItem.cached) {
                                    // A cached flag survives only on readable storage with the
                                    // file present on disk. A DOWNLOADED item is promoted to
                                    // cached under the same test, or reset to NONE.
                                    if (!(readable && this.activity.isCachedFileValid(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemCached(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (readable && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemCached(path, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is queued again only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. Other player states leave its cache state
                            // as it is.
                            if (samePlaylist && sameTrack) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (currentService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the cached and DOWNLOADED checks run; playing
                    // marks are not touched.
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            if (this.activity.cacheService.hasItem(path)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (readable && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        // The file is still valid, so this row changes nothing and
                                        // skips the changed flag.
                                        continue;
                                    }
                                    this.activity.cacheService.setItemCached(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemCached(path, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any row's state was changed; onPostExecute uses it to decide whether the
            // list is redrawn.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // A cancelled task or an unchanged result leaves the list alone, as does a list with
            // no adapter yet.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
