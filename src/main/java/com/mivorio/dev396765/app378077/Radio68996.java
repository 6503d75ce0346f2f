/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks each item's download and cache state. onStart binds both
 * services and registers three local broadcast receivers; onStop saves, unbinds and unregisters,
 * so the service fields and receivers are live only between those calls. The playlist comes
 * straight from string-array resources or, when expandable, from Radio68996_PlaylistManager, whose
 * broadcasts make the activity adopt the manager's current playlist and hand it to the service.
 * Context menu choices start ringtone, cache and track-info work, and track info passes through
 * dialog 3, which fetches it, then dialog 2, which shows it.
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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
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

public class Radio68996
extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
    private static boolean ready = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker=new MivorioActivity.ParentChecker();
    /**
     * Primary swatch color from onToolbarSwatchReady. It stays 0 until a swatch other than -1
     * arrives, and then becomes the background of the music_controls view.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is absent. It is saved
     * as StatusText and re-applied in onCreate, and the receiver compares it with the no_track
     * string when playback stops.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. Load and expand broadcasts replace it, and onServiceConnected swaps
     * in the service's own instance when both are the same playlist, so activity, adapter and
     * service then share one object and one current index.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, track 0 is played once both the service and the playlist are ready. onCreate
     * resets it to false, and each path that acts on it clears it afterwards so playback starts
     * only once.
     */
    private boolean autoPlayPending;
    /**
     * Tint for the play, pause and stop icons and for the title and time text, until
     * applyToolbarTheme resolves a color from the theme or a swatch.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * Running metadata lookup. It is held so that cancelling the wait dialog or destroying the
     * activity can cancel it, and it is cleared whenever a result is shown.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Item whose info dialog 3 is fetching. It is saved as a parcelable, and when it comes back
     * after re-creation onCreate treats track info as pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Uri of the last stream whose lookup failed. It is volatile, so a write made from a lookup
     * callback is seen by reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 shows track info; cleared by the dialog's OK button or by cancelling it,
     * and saved so the state survives re-creation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog: captured in onSaveInstanceState, restored in onCreate
     * and applied by onPrepareDialog. Every new lookup result resets it to 0 so fresh info opens
     * at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. onPrepareDialog hides the section for any of artist, album, year,
     * shoutcast or description that is null or empty, and an empty title shows the
     * track_has_no_title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Sound type of a ringtone request waiting for a permission answer: 1 ringtone, 2
     * notification, 3 alarm, or -1 for none. The same number is used as the permission request
     * code, so onRequestPermissionsResult can map the answer back to the sound type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index for that request, -1 for none; both pending fields are always set and cleared
     * together.
     */
    private int pendingTrackIndex = -1;
    /**
     * serviceBound is set by the connection callback, while serviceBinding marks a bindService
     * call whose callback may not have come yet. onStop unbinds if either is true and then clears
     * both.
     */
    private boolean serviceBound;
    private boolean serviceBinding = false;
    /**
     * True from a successful bindService in onStart, or once the connection arrives, until onStop
     * unbinds or the service disconnects.
     */
    private boolean cacheBound = false;
    /**
     * These flags gate the sound and share entries: onCreateTrackMenu adds each entry only when
     * its flag is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the options menu keeps the share item or removes it.
     */
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Next visibility for the blink runnable; it starts false, so the first tick hides the time
     * text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so posted work runs on that thread; showTrackInfo
     * and the lookup error paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoTask cacheObserver;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is played once the
     * service and playlist are both present and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refresh menu item, null until onCreateOptionsMenu finds it, and null again when the menu
     * drops the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can start the
     * animation later; saved under StartProgressWhenActionReady to survive re-creation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    private int initialRotation = -1;
    /**
     * True when the resources describe a playlist that Radio68996_PlaylistManager must expand. It
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    private CacheSyncTask cacheSyncTask;
    /**
     * Resource id of the app name, -1 until onCreate asks AppInfo for it; used to build the share
     * text when no track text is available.
     */
    int appNameResId = -1;
    // Toggles the elapsed time text so that it blinks.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        public void run() {
            if (Radio68996.this.timeCurrentView != null) {
                TextView view = Radio68996.this.timeCurrentView;
                // Invisible keeps the text's space, so the
                // controls do not shift while blinking.
                int visibility = Radio68996.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                view.setVisibility(visibility);
                // Flipping after each tick alternates hide and show, so a timer calling this at a
                // steady rate makes the text blink.
                Radio68996.this.timeBlinkVisible = !Radio68996.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Updates the shown position once per second while the service plays. Each run reposts itself
     * after 1000 ms on the seek bar, or on the time view when there is no seek bar, and stops
     * reposting once isPlaying turns false. updateNowPlayingUi starts the chain and onStop removes
     * it from the time view.
     */
    private Runnable progressUpdater = new Runnable(){

        public void run() {
            if (Radio68996.this.audioService != null) {
                if (Radio68996.this.seekBar != null) {
                    int current = Radio68996.this.audioService.getPosition();
                    // A position of -1 still reaches the seek bar, but the text shows 0:00 instead
                    // of a formatted time.
                    if (current != -1) {
                        Radio68996.this.seekBar.setProgress(current);
                        Radio68996.this.setCurrentTimeText(TimeFormatter.format(current));
                    }else {
                        Radio68996.this.seekBar.setProgress(current);
                        Radio68996.this.setCurrentTimeText("0:00");
                    }
                    if (Radio68996.this.audioService.isPlaying()) {
                        Radio68996.this.seekBar.postDelayed(Radio68996.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the text changes; setCurrentTimeText looks the time
                    // view up first if it was not cached, and that view then carries the repost.
                    int current;
                    current = Radio68996.this.audioService.getPosition();
                    if (current != -1) {
                        Radio68996.this.setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        Radio68996.this.setCurrentTimeText("0:00");
                    }
                    if (Radio68996.this.audioService.isPlaying()) {
                        Radio68996.this.timeCurrentView.postDelayed(Radio68996.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With title Song, artist A and year 1999 the core is "Song
     * (A, 1999)", and a remote item appends a space and its uri. With no title the uri alone is
     * used. A non-empty core goes through the listening_to format, while a null item or one with
     * neither title nor uri gives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Only present fields go inside the parentheses, joined by a comma and space:
                // album and year alone give "Song (Album, 1999)", and with no details at all the
                // title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + (", " + album);
                        }
                        if (hasYear) {
                            details = details + (", " + year);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + (", " + year);
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                nowPlaying = title;
                // Remote items also carry their uri. The title was required to be non-empty above,
                // so the spacer here is a single space.
                if (item.isRemote()) {
                    String spacer = "";
                    if (nowPlaying.length() > 0) {
                        spacer = spacer + " ";
                    }
                    String url = spacer + item.uri;
                    nowPlaying = nowPlaying + url;
                }
            } else {
                // Without a title, the uri alone is used and the remote suffix is not added, so
                // the uri appears once.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // A non-empty result is run through the listening_to format string; an empty one is
        // returned as is.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, new Object[]{nowPlaying}) : "";
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The value read from serviceRef is not checked here, so each step below tests
            // audioService for null before using it.
            Radio68996.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio68996.this.serviceBound = true;
            Radio68996.this.updateNowPlayingUi();
            // When the service is paused on this playlist the time text should stay still, so any
            // running blink is stopped.
            if (Radio68996.this.audioService != null && Radio68996.this.isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = Radio68996.this.audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused && Radio68996.this.blinkTimer != null) {
                    Radio68996.this.blinkTimer.stop();
                }
            }
            // An empty service takes this playlist. A service already on the same playlist keeps
            // its instance, and the activity and adapter adopt it so both sides see one current
            // index. A service holding some other playlist is left alone.
            if (Radio68996.this.playlist != null && Radio68996.this.audioService != null) {
                Playlist playlist = Radio68996.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Radio68996.this.audioService.setPlaylist(Radio68996.this.playlist);
                    Radio68996.this.audioService.playerType = 3;
                    Radio68996.this.audioService.setAutoPlay(false);
                } else if (Radio68996.this.playlist.isSamePlaylist(playlist)) {
                    Radio68996.this.playlist = playlist;
                    Radio68996.this.audioService.playerType = 3;
                    Radio68996.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)Radio68996.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play waits for this connection. A launch-intent index wins over the pending
                // flag, and both are cleared so a later reconnect does not start playback again.
                if (Radio68996.this.autoPlayTrack >= 0) {
                    Radio68996.this.playTrack(Radio68996.this.autoPlayTrack);
                    Radio68996.this.autoPlayTrack = -1;
                    Radio68996.this.autoPlayPending = false;
                } else if (Radio68996.this.autoPlayPending) {
                    Radio68996.this.playTrack(0);
                    Radio68996.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio68996.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Order matters: CacheSyncTask reads audioCacheService through the activity, so the
            // task starts only after this field is set and the saved cache file has been
            // requested.
            Radio68996.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio68996.this.cacheBound = true;
            Radio68996.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio68996.this.audioCacheService.requestLoad("Radio68996_cache.dat");
            Radio68996.this.cacheSyncTask = new CacheSyncTask();
            Radio68996.this.cacheSyncTask.activity = Radio68996.this;
            Radio68996.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again.
            Radio68996.this.cacheBound = false;
            Radio68996.this.cacheObserver = null;
        }
    };

    /**
     * Sets a track as ringtone (type 1), notification (2) or alarm (3), asking for storage write
     * permission first when it is not granted. The type and index are stored before any dialog so
     * later callbacks can finish or cancel the request. With permission already granted the sound
     * is set at once and the pending pair is cleared.
     */
    private void setAudioWithPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        // Without storage write permission, the call
        // either explains first or asks at once. The pending type and index set above survive
        // until the permission answer arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog's OK button requests the permission with the stored type
                // as request code; Cancel, any other button, or cancelling the dialog drops the
                // request by resetting both pending fields.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio68996.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio68996.this.pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio68996.this.pendingPermissionType = -1;
                                Radio68996.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Radio68996.this.pendingPermissionType = -1;
                                Radio68996.this.pendingTrackIndex = -1;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio68996.this.pendingPermissionType = -1;
                        Radio68996.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed: the type itself is the request code, answered in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types outside 1 to 3 set nothing, yet the pending pair is still cleared below.
            switch (type) {
                case 1: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    this.setAsRingtone(trackIndex, ringtoneType);
                    break;
                }
                case 3: {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    this.setAsRingtone(trackIndex, ringtoneType);
                }
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio68996_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra: onCreate and onRestart pass 86400000, which is 24 hours, and
     * onCreate passes 0 while track info is pending. The answer comes back as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which makes the receiver rebuild the playlist by expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.action.LOAD", null, this, Radio68996_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68996_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Ends a lookup and shows its result. The running-task fields are cleared at once, and the
     * dialog work is posted to handler so it runs on the handler's thread whichever thread calls
     * this method.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            Runnable showInfo = new Runnable(){

                public void run() {
                    String shoutcast = "";
                    Radio68996.this.removeDialog(3);
                    // Null info and the object from getEmptyStreamInfo, compared with !=, both
                    // lead to a title-only dialog with no listener section.
                    if (trackInfo != null && trackInfo != TrackMetadata2.getEmptyStreamInfo()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title, the item title and song title are split by a blank
                        // line, that is the item title, two line separators, then the song title.
                        Radio68996.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
                        String listenerInfo = "";
                        // Status 0 reads as offline and any other value as online; each following
                        // line formats one listener count or the bitrate from the stream info,
                        // ending without a trailing separator.
                        listenerInfo = listenerInfo + (trackInfo.status != 0 ? Radio68996.this.getString(R.string.metadata_status_online) : Radio68996.this.getString(R.string.metadata_status_offline)) + lineSep;
                        listenerInfo = listenerInfo + Radio68996.this.getString(R.string.metadata_current_listeners, new Object[]{trackInfo.currentListeners, trackInfo.uniqueListeners}) + lineSep;
                        listenerInfo = listenerInfo + Radio68996.this.getString(R.string.metadata_peak_listeners, new Object[]{trackInfo.peakListeners}) + lineSep;
                        listenerInfo = listenerInfo + Radio68996.this.getString(R.string.metadata_max_listeners, new Object[]{trackInfo.maxListeners}) + lineSep;
                        shoutcast = listenerInfo + Radio68996.this.getString(R.string.metadata_bitrate, new Object[]{trackInfo.bitrate});
                    }else {
                        Radio68996.this.trackInfoTitle = item.title;
                    }
                    Radio68996.this.trackInfoShoutcast = shoutcast;
                    // Stream lookups give no artist, album or year, so these are cleared and
                    // onPrepareDialog hides their sections.
                    Radio68996.this.trackInfoArtist = "";
                    Radio68996.this.trackInfoAlbum = "";
                    Radio68996.this.trackInfoYear = "";
                    Radio68996.this.trackInfoDescription = item.description;
                    Radio68996.this.trackInfoScrollY = 0;
                    Radio68996.this.showingTrackInfo = true;
                    // Dialog 2 is filled by onPrepareDialog from the fields just set;
                    // removeDialog(3) above has already dropped the wait dialog.
                    Radio68996.this.showDialog(2);
                    // The analytics label depends only on whether the uri differs from the last
                    // failed one.
                    String action = Radio68996.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", action);
                }

            };
            this.handler.post(showInfo);
        }
    }

    /**
     * Sets shuffle mode on the activity's playlist and on the service's playlist, which may be a
     * different object, then stores the mode name under PLAYLIST_MODE so getPlaylistMode finds it
     * later. commit writes synchronously. A toast shows only for a non-empty message, so the
     * options menu passes null for a silent change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist currentPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode and the name is
     * stored under REPEAT_MODE. Load and expand broadcasts set the adopted playlist's repeatMode
     * to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by cancelling.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Play shows whenever the service is
     * playing some other playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylistIsPlaying = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (thisPlaylistIsPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (thisPlaylistIsPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * gives for that name exists; called from CacheSyncTask's background work.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Only the latest failure is remembered: after failures on A then B, A counts as new again. A
     * null uri is never new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * After the user confirms, opens the system screen that lets this package write settings. Its
     * result returns with request code 50 to onActivityResult, which goes on to the storage check
     * in setAudioWithPermission. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        String ask = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(ask, new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        Radio68996.this.startActivityForResult(settings, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio68996.this.pendingPermissionType = -1;
                        Radio68996.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Radio68996.this.pendingPermissionType = -1;
                        Radio68996.this.pendingTrackIndex = -1;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                Radio68996.this.pendingPermissionType = -1;
                Radio68996.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Installs a reloaded playlist on the service while keeping its current track. When the
     * service's playlist matches the activity's, only the playback state is copied. Otherwise the
     * new one must be the same playlist by isSamePlaylist; the service's index is kept if it still
     * points at the service's current item, else that item is searched by equality, then by uri.
     * Example: index 4 no longer holds the current item, which is found at 2, so the new
     * playlist's current index becomes 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service holding an unrelated playlist is left untouched and nothing is
                        // installed.
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem match = this.audioService.getCurrentItem();
                        if (match != null) {
                            newIndex = newPlaylist.indexOf(match);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(match.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the new one is then installed without
            // any index mapping.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; the first call creates the shared toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves and applies the control colors. -1 asks the toolbar_theme style for its primary
     * color, and if that attribute does not resolve, toolbarColor keeps its previous value. The
     * accent comes from the same style, with toolbarColor as fallback. SRC_IN keeps each icon's
     * shape and replaces its color.
     */
    private void applyToolbarTheme(int defColor) {
        if (defColor == -1) {
            int resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resid != 0) {
                defColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resid));
                this.toolbarColor = defColor;
            }
        } else {
            this.toolbarColor = defColor;
        }
        this.toolbarAccentColor = this.toolbarColor;
        int resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resid != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resid), this.toolbarColor);
        }
        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.toolbarColor);
        }
        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.toolbarColor);
        }
        ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a phone; each failure shows a long toast. On success SetRingtoneService gets the
     * item, the playlist folder and the type, and its RINGTONE_SET and ERROR broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String diskState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(diskState)) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String msg = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)});
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        String msg = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        service.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(service);
                    }
                } else {
                    String msg = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)});
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the view after the first lookup; if the layout has no time view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        TextView ctl = this.timeCurrentView;
        if (ctl == null) {
            this.timeCurrentView = ctl = (TextView)this.findViewById(R.id.time_current);
        }
        if (ctl != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Makes trackIndex current, reads the track through the adapter, and acts only when the track
     * and the service both exist: the service gets this playlist and a play intent carrying the
     * index. Clearing trackTitleView makes updateNowPlayingUi, which writes the title only while
     * that field is null, show the new title. If the connection is gone, binding again lets
     * onServiceConnected refresh the screen.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(trackIndex);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svc.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            this.startService(svc);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(svc, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is recorded even when no title view exists, so saved state still carries the
     * text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        TextView ctl = this.trackTitleView;
        if (ctl == null) {
            this.trackTitleView = ctl = (TextView)this.findViewById(R.id.track_title);
        }
        if (ctl != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other throws IllegalArgumentException, so
     * setAsRingtone must be given one of the constants chosen by its callers.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        String name = this.getString(resId);
        return name;
    }

    /**
     * Lower-cases the fixed word, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources: a playlist built with this class's id and the stored
     * shuffle mode becomes the manager's current playlist, then EXPAND is sent with the four
     * parallel arrays of files, titles, descriptions and types and asked to save afterwards. The
     * result arrives as PLAYLIST_EXPANDED, which stops the animation started here.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68996_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68996/radio_playlist_378077_396765_68996";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio68996_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68996_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68996_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68996_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68996_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68996_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Binds this.playlist to the list, creating the adapter on first use, restores the scroll
     * position saved by savePlaylistState, then runs any pending auto-play. Auto-play starts only
     * when the service is stopped, or paused on a different playlist, so a paused service on this
     * playlist is left to resume.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68996);
            this.recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row from the last savePlaylistState, 0 when
            // none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean currentlyPlayingNewPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so the test reads: stopped, or paused while holding
                // another playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !currentlyPlayingNewPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The launch index is used once; it is cleared even when playback was not started.
                this.autoPlayTrack = -1;
            } else {
                // With no launch index and no pending flag there is nothing to do; autoPlayPending
                // is already false on this return.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean currentlyPlayingNewPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !currentlyPlayingNewPlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named file for PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, its name does not come
     * from the activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored name first, then the playlist's mode, then the service's, then SEQUENTIAL. A stored
     * name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index; called from onPause and before a refresh. Without a layout
     * manager nothing is saved.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Below API 23 writing system settings has no runtime check, so it counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhoneEnabled = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhoneEnabled;
    }

    /**
     * Expanding the refresh item's action view starts its animation. Before the menu exists,
     * refreshAnimating remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Always clears refreshAnimating, so a stopped refresh is not replayed when the menu is
     * created again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Shows the service's track, position and buttons, and only when the service holds this
     * playlist. The title is written only while trackTitleView is null, which playTrack and onStop
     * arrange. While playing, the one-second chain is removed before being reposted, so repeat
     * calls do not stack a second chain on the time view.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    TextView textView = this.timeCurrentView;
                    Runnable runnable = this.progressUpdater;
                    textView.removeCallbacks(runnable);
                    textView.postDelayed(runnable, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this.playlist to the manager and asks it to save the JSON file; the receiver takes no
     * action on the resulting PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.action.SAVE", null, this, Radio68996_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68996_playlist.json");
        Radio68996_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Negative positions are ignored; any other plays that row and records an analytics event.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio68996.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68996");
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back. The
     * ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio68996_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names read from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettingsThenSet.
     * If writing is now allowed and a request is pending, it continues with the storage permission
     * step; otherwise the pending pair is dropped. Every code then reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSystemSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                        this.setAudioWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                    }
                    break;
                }
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play, pause and stop send service actions only while bound. Previous and next go to the
     * service when it holds this playlist; otherwise they move this playlist's current index and
     * redraw the rows, or show a toast when there is no playlist.
     */
    public void onClick(View view) {
        if (view != null) {
            Intent controlIntent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays from the playlist's current index, or 0 without a playlist, and passes
                    // the same player type the service field was just given.
                    int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    Radio68996.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68996");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    controlIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    controlIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, starting from OFF when there is
                // no playlist or no mode.
                Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatOneString = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(newMode, repeatOneString);
                        break;
                    }
                    case ONE_TRACK: {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                        String repeatAllString = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(newMode, repeatAllString);
                        break;
                    }
                    case ALL_TRACKS: {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                        String offString = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(newMode, offString);
                    }
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. Item id -1 and unknown
     * groups go to the superclass; every handled group returns true even when its flag or a null
     * check blocks the action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch(item.getGroupId()) {
                // The three sound groups share one path: on API 23 and later the write-settings
                // step comes first, then storage permission, with the group number kept as the
                // sound type throughout.
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSystemSettings()) {
                            this.setAudioWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSystemSettings()) {
                            this.setAudioWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSystemSettings()) {
                            this.setAudioWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    return true;
                }
                // Share text comes from getNowPlayingText, falling back to listening_to with the
                // app name; a missing item or playlist gives a toast and no share.
                case 4: {
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String nowPlaying = this.getNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    String appName = AppInfo.getAppName(this, this.appNameResId);
                                    nowPlaying = this.getString(R.string.listening_to, new Object[]{appName});
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                }
                // Only records the item and shows the wait dialog; onPrepareDialog for dialog 3
                // starts the lookup.
                case 6: {
                    AudioItem audioItem;
                    if (this.playlist != null && (audioItem = this.playlist.getItem(itemId)) != null) {
                        audioItem.type.isLiveStream();
                        this.gettingTrackInfo = audioItem;
                        this.showDialog(3);
                    }
                    return true;
                }
                // Download, then play: a PendingIntent for AudioService's PLAY action carries the
                // index, playlist id, manager prefix, title and a second PendingIntent that
                // reloads the playlist JSON. It goes to the cache service directly when bound,
                // else inside a DOWNLOAD intent marked AUTOPLAY. Live streams and items that are
                // not downloadable are skipped.
                case 11: {
                    AudioItem selectedItem;
                    if (this.playlist != null && (selectedItem = this.playlist.getItem(itemId)) != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since differing extras alone do not make two PendingIntents differ.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68996_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio68996_PlaylistManager.buildLoadIntent(this, "Radio68996_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                        } else {
                            Intent it = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            it.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                            it.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            it.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(it);
                        }
                        Radio68996.getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68996");
                    }
                    return true;
                }
                // Queues a download without autoplay, directly or through a DOWNLOAD intent when
                // the cache service is not bound.
                case 12: {
                    AudioItem selectedItem;
                    if (this.playlist != null && (selectedItem = this.playlist.getItem(itemId)) != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent it = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            it.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                            it.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            this.startService(it);
                        }
                    }
                    return true;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    AudioItem selectedItem;
                    if (this.playlist != null && this.audioCacheService != null && (selectedItem = this.playlist.getItem(itemId)) != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                    return true;
                }
                case 14: 
                case 15: {
                    this.playTrack(itemId);
                    Radio68996.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68996");
                    return true;
                }
                // Pause and stop act only when the chosen row is the current item of the playlist
                // the service holds.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent listIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(listIntent);
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent listIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(listIntent);
                    }
                    return true;
                }
                // Resets a track's saved progress to 0. For the service's current item the player
                // is released first; any other item needs a bound cache service. Rows are redrawn
                // only when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.releasePlayer();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached file directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case 19: {
                    AudioItem selectedItem;
                    if (this.playlist != null && (selectedItem = this.playlist.getItem(itemId)) != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent it = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            it.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selectedItem.uri);
                            this.startService(it);
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views, restores saved state, reads the launch intent, then picks how to obtain the
     * playlist; service binding and receiver registration wait for onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio68996_activity_title);
        // The controls layout is chosen at run time by giving the stub radio_controls before
        // inflating; if inflation yields nothing the stub is hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated controls keep the id set in their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Later code such as playTrack reads recyclerView without a null check, so the layout must
        // provide R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup counts as track info in progress, which makes the playlist
            // load below pass a maximum age of 0.
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // If the manager is idle, decide afresh: an expandable playlist is loaded from its JSON
        // file and the refresh item kept, otherwise the playlist is built straight from resources
        // and shown. If the manager is busy, its broadcast will deliver the playlist; the flags
        // are recomputed only on a fresh start and the animation resumes if it is expanding.
        if (!Radio68996_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68996_track_types, R.array.Radio68996_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A recent playlist file is reused unless track info is being shown or fetched.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68996/radio_playlist_378077_396765_68996";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68996_track_files, R.array.Radio68996_track_titles, R.array.Radio68996_track_descriptions, R.array.Radio68996_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68996_track_types, R.array.Radio68996_track_files);
            }
            if (Radio68996_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the color from the theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 waits for a lookup; both are managed dialogs, so
     * onPrepareDialog runs each time one is shown.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int resId = R.layout.audio_track_info;
                this.trackInfoView = inflater.inflate(resId, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        Radio68996.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio68996.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                String status = this.getString(R.string.getting_track_info);
                waitDialog.setMessage(status);
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops it and removes the dialog, so the
                        // next showDialog(3) builds a fresh one; with no lookup running only the
                        // cancel itself happens.
                        if (Radio68996.this.trackInfoTask != null) {
                            Radio68996.this.trackInfoTask.cancel(true);
                            Radio68996.this.trackInfoTask = null;
                            Radio68996.this.gettingTrackInfo = null;
                            Radio68996.this.removeDialog(3);
                        }
                    }
                });
                return waitDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share stays only when shareMenuEnabled, and refresh only when needRefreshAction; a refresh
     * that started before the menu existed begins its animation now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Share always sits in the toolbar.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blink timer before the
     * superclass finishes.
     */
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;

        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Handled items return true; the others go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the refresh so the rebuilt list reopens at
                // the same row.
                this.savePlaylistState();
                this.refreshPlaylist();
                Radio68996.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68996");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers the service's now-playing text unless it is empty or the no_track
            // string, plus the uri for remote items; with no loaded track it uses the playlist's
            // current item, then the app name. Example: title Song on a remote item gives
            // listening_to with Song, a space, then the uri.
            case R.id.share: {
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, this.appNameResId);
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{appName});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items change the mode without a toast and then pass to the superclass as
            // unhandled.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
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
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    /**
     * Saving on every pause keeps listIndex current for updatePlaylistView.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainedInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown: dialog 2 from the trackInfo fields, dialog 3
     * by starting the lookup for gettingTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Skipped unless info is meant to be showing and the view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) return;
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    text.setText(title);
                }
                // Each optional section has a heading, a divider and a text; all three are shown
                // when the text is non-empty and set to GONE otherwise, so empty sections take no
                // space.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView metaText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (metaText != null) {
                        metaText.setText(this.trackInfoShoutcast);
                        metaText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (metaText != null) {
                        metaText.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // Scroll is restored only when a description exists, in a posted runnable
                        // so it runs after the new text is laid out.
                        final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable(){

                                public void run() {
                                    scroll.scrollTo(0, Radio68996.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                return;
            }
            case 3: {
                // Starts the lookup for the item in gettingTrackInfo. Live streams use
                // StreamInfoTask unless their uri was the last failure, which shows the empty
                // stream info at once; assets use MetadataLoadTask on the opened file; anything
                // else uses RemoteInfoTask. Because this runs each time dialog 3 is shown, each
                // show starts a new lookup.
                final AudioItem audioItem = this.gettingTrackInfo;
                if (audioItem != null) {
                    boolean streaming = audioItem.type.isLiveStream();
                    if (streaming) {
                        if (this.isNewBadHtml(audioItem.uri)) {
                            this.gettingTrackInfo = audioItem;
                            StreamInfoTask.LoadListener showResults = new StreamInfoTask.LoadListener(){

                                @Override
                                public void onLoaded(TrackMetadata2 trackInfo) {
                                    Radio68996.this.showTrackInfo(audioItem, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A failed lookup marks this uri as failed, so later requests
                                    // for it skip the stream query.
                                    Radio68996.this.lastBadHtml = audioItem.uri;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(showResults);
                            this.trackInfoTask = task;
                            String[] parameters = new String[]{audioItem.uri};
                            task.execute(parameters);
                        } else {
                            TrackMetadata2 trackInfo = TrackMetadata2.getEmptyStreamInfo();
                            this.showTrackInfo(audioItem, trackInfo);
                        }
                    } else {
                        this.gettingTrackInfo = audioItem;
                        MetadataCallback showResults = new MetadataCallback(){

                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                // The metadata result clears the lookup fields, drops the wait
                                // dialog and fills dialog 2, falling back to the item title when
                                // the metadata has none.
                                Radio68996.this.trackInfoTask = null;
                                Radio68996.this.gettingTrackInfo = null;
                                Radio68996.this.removeDialog(3);
                                Radio68996.this.trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : audioItem.title;
                                Radio68996.this.trackInfoArtist = metadata.artist;
                                Radio68996.this.trackInfoAlbum = metadata.album;
                                Radio68996.this.trackInfoYear = metadata.year;
                                Radio68996.this.trackInfoShoutcast = "";
                                Radio68996.this.trackInfoDescription = audioItem.description;
                                Radio68996.this.trackInfoScrollY = 0;
                                Radio68996.this.showingTrackInfo = true;
                                Radio68996.this.showDialog(2);
                            }
                        };
                        if (audioItem.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(showResults);
                            this.trackInfoTask = task;
                            try {
                                String fileName = audioItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Assets sit under the playlist folder when one is set: folder
                                // music and uri a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                            }
                            catch(IOException e) {
                                // A file that cannot be opened still produces a dialog, showing
                                // only the item's title and description.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;
                                if (this.handler != null) {
                                    Runnable showErrorDialog = new Runnable(){

                                        public void run() {
                                            Radio68996.this.removeDialog(3);
                                            Radio68996.this.showTrackInfo(audioItem, null);
                                        }
                                    };
                                    this.handler.post(showErrorDialog);
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(showResults);
                            this.trackInfoTask = remoteTask;
                            String[] parameters = new String[]{audioItem.uri};
                            remoteTask.execute(parameters);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up; the wait dialog is removed
                    // through the handler and a toast explains.
                    if (this.handler != null) {
                        Runnable showErrorDialog = new Runnable(){

                            public void run() {
                                Radio68996.this.removeDialog(3);
                                Toast.makeText(Radio68996.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        };
                        this.handler.post(showErrorDialog);
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types that setAudioWithPermission used as request codes. The
     * pending pair is cleared after every answer, including codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the request was interrupted, so its length is checked
                // before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            // Request code 3 stands for the alarm entry.
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, a SAVED
     * one reloads the file with the 24-hour limit, and other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68996_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a restart for a configuration change; onPause sets it back to false.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, the dialog fields and the refresh flags that onCreate reads back. The
     * scroll position is read from the live dialog only while it is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onStart() {
        super.onStart();
        // playerType is refreshed from preferences at each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService call while the first connection is still on
        // its way.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent svc = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            this.bindService(svc, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's return value is stored, so a failed bind leaves cacheBound false and the
        // next onStart tries again.
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            this.cacheBound = this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each start registers each receiver once.
        if (this.audioReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, serviceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, serviceFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, serviceFilter);
            }
        }
        // Refreshes from the service if it is already connected; otherwise onServiceConnected does
        // this when the binding completes.
        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. Clearing the cached title
     * and seek bar views makes them be looked up again, and the progress chain is removed from the
     * time view.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio68996_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding while a bind is still in progress matches the bindService call that onStart or
        // playTrack made.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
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
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.stopRefreshAnimation();
    }

    /**
     * A primary of -1 leaves the controls background unchanged; the accent goes to
     * applyToolbarTheme, where -1 means taking the color from the theme.
     */
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            this.toolbarSwatchColor = primary;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyToolbarTheme(accent);
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with this playlist in the background: cached flags against files on
     * disk, queued items against download permission, and playing states against the service. It
     * reads the activity's fields directly, so activity must be set before execute. The result
     * tells whether any record changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio68996 activity;

        CacheSyncTask() {
        }

        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            AudioService currentService = this.activity.audioService;
            boolean synced = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since the checks only need to find files.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    // With the service bound, playback also counts: only the service's current
                    // item on this same playlist may keep a playing or streaming state.
                    boolean activePlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    AudioItem civ = activePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int top = playlist.size();
                    synced = false;
                    for (int i = 0; i < top && !this.isCancelled(); i++) {
                        AudioItem iv = playlist.getItem(i);
                        if (iv == null) {
                            continue;
                        }
                        String uri = iv.uri;
                        boolean sameItem = iv.isSameAs(civ);
                        // An item marked cached stays cached only while storage is readable and its
                        // file is present, otherwise it is unmarked. A DOWNLOADED item becomes cached
                        // under the same condition, or is reset to NONE.
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
                            if (item.cached) {
                                if (!(storageReadable && this.activity.isCachedFileOnDisk(item.fileName))) {
                                    this.activity.audioCacheService.setItemCached(uri, false);
                                    synced = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReadable && this.activity.isCachedFileOnDisk(item.fileName)) {
                                    this.activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }
                            // Queued items are queued again when downloads are allowed and the
                            // item is downloadable and not live; otherwise a PLAYING or STREAMING
                            // record for an item that is not current is set to STOPPED.
                            CacheItem.CacheState itemState = item.state;
                            if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                if (iv.isDownloadable() && !iv.type.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(iv.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!activePlaylist || !sameItem)) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                synced = true;
                            }
                        }
                        // The current item's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves the record
                        // as is.
                        if (activePlaylist && sameItem) {
                            if (currentService.isPlaying()) {
                                if (currentService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                synced = true;
                            } else if (currentService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; consistent records are skipped
                    // by continue, and any other change sets synced.
                    int top = playlist.size();
                    synced = false;
                    for (int i = 0; i < top && !this.isCancelled(); i++) {
                        AudioItem iv = playlist.getItem(i);
                        if (iv == null) {
                            continue;
                        }
                        String uri = iv.uri;
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
                            if (item.cached) {
                                if (storageReadable && this.activity.isCachedFileOnDisk(item.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemCached(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReadable && this.activity.isCachedFileOnDisk(item.fileName)) {
                                    this.activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            synced = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(synced);
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when some record changed and the task was not cancelled, which
         * onStop does.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Handles service broadcasts only while the service holds this playlist; broadcasts about
     * other playlists are dropped.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylist = false;
            isPlaylist = Radio68996.this.isPlayingThisPlaylist();
            if (!isPlaylist) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title, switches to the pause button, starts the
                    // blink and resets the position to 0:00.
                    case Preparing: {
                        if (Radio68996.this.audioService != null) {
                            Radio68996.this.setTrackTitle(Radio68996.this.audioService.getNowPlayingText());
                        }
                        Radio68996.this.updatePlayPauseButtons(true);
                        if (Radio68996.this.blinkTimer != null && Radio68996.this.timeCurrentView != null) {
                            Radio68996.this.blinkTimer.start();
                            Radio68996.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio68996.this.seekBar != null) {
                            Radio68996.this.seekBar.setProgress(0);
                        }
                        Radio68996.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Radio68996.this.updateNowPlayingUi();
                        Radio68996.this.updatePlayPauseButtons(true);
                        if (Radio68996.this.blinkTimer != null && Radio68996.this.timeCurrentView != null) {
                            Radio68996.this.blinkTimer.start();
                            Radio68996.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused stops the blink and leaves the time visible at its last value.
                    case Paused: {
                        Radio68996.this.updatePlayPauseButtons(false);
                        if (Radio68996.this.blinkTimer != null) {
                            Radio68996.this.blinkTimer.stop();
                        }
                        if (Radio68996.this.timeCurrentView != null) {
                            Radio68996.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped resets the position, shows play, blinks the time and clears the
                    // title unless it already reads no_track.
                    case Stopped: {
                        if (Radio68996.this.seekBar == null) {
                            Radio68996.this.seekBar = (SeekBar)Radio68996.this.findViewById(R.id.seekbar);
                        }
                        if (Radio68996.this.seekBar != null) {
                            Radio68996.this.seekBar.setProgress(0);
                        }
                        Radio68996.this.setCurrentTimeText("0:00");
                        Radio68996.this.updatePlayPauseButtons(false);
                        if (Radio68996.this.blinkTimer != null && Radio68996.this.timeCurrentView != null) {
                            Radio68996.this.blinkTimer.start();
                            Radio68996.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio68996.this.statusText != null && !Radio68996.this.statusText.equals(Radio68996.this.getString(R.string.no_track))) {
                            Radio68996.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {

                    }
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = Radio68996.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when there is one and always rewrite the time
                // text; a missing extra counts as 0.
                if (Radio68996.this.seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    Radio68996.this.seekBar.setProgress(newPosition);
                    Radio68996.this.setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition;
                    newPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    Radio68996.this.setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped and the title is not no_track is blanked, matching the cleared title
                // from the Stopped case.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio68996.this.audioService != null && Radio68996.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio68996.this.statusText != null && !Radio68996.this.statusText.equals(Radio68996.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio68996.this.getString(R.string.no_track);
                }
                Radio68996.this.setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED takes no action; ERROR shows its message as the title when one is
                // present.
                String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Radio68996.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Adopts playlists produced by Radio68996_PlaylistManager. reattach is decided before the
     * swap, by comparing the service's playlist with the one about to be replaced.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            boolean reattach = false;
            if ("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio68996.this.audioService != null && (Radio68996.this.audioService.getPlaylist() == null || Radio68996.this.audioService.getPlaylist().isSamePlaylist(Radio68996.this.playlist))) {
                    reattach = true;
                }
                // A loaded playlist starts with repeat OFF and the stored shuffle mode, keeps the
                // service's current track through syncServicePlaylist, and is saved again.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio68996.this.getPlaylistMode();
                Playlist newPlaylist = Radio68996_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio68996.this.playlist = newPlaylist;
                    Radio68996.this.playlist.repeatMode = repeatMode;
                    Radio68996.this.playlist.shuffleMode = shuffleMode;
                    Radio68996.this.syncServicePlaylist(Radio68996.this.playlist);
                    Radio68996.this.updatePlaylistView();
                    Radio68996.this.savePlaylistToFile();
                    if (reattach) {
                        Radio68996.this.audioService.setPlaylist(Radio68996.this.playlist);
                        Radio68996.this.audioService.playerType = 3;
                    }
                    Radio68996.this.updateNowPlayingUi();
                    if (Radio68996.this.audioService != null && Radio68996.this.isPlayingThisPlaylist() && Radio68996.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio68996.this.blinkTimer != null) {
                        Radio68996.this.blinkTimer.stop();
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expanding from resources.
                Radio68996.this.refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load without saving here, since EXPAND was sent with
                // SAVE_AFTER_EXPANDING; the animation stops even when no playlist came back.
                if (Radio68996.this.audioService != null && (Radio68996.this.audioService.getPlaylist() == null || Radio68996.this.audioService.getPlaylist().isSamePlaylist(Radio68996.this.playlist))) {
                    reattach = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio68996.this.getPlaylistMode();
                Playlist newPlaylist = Radio68996_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio68996.this.playlist = newPlaylist;
                    Radio68996.this.playlist.repeatMode = repeatMode;
                    Radio68996.this.playlist.shuffleMode = shuffleMode;
                    Radio68996.this.syncServicePlaylist(Radio68996.this.playlist);
                    Radio68996.this.updatePlaylistView();
                    if (reattach) {
                        Radio68996.this.audioService.setPlaylist(Radio68996.this.playlist);
                        Radio68996.this.audioService.playerType = 3;
                    }
                }
                Radio68996.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app378077.Radio68996.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS")) != null) {
                // Only ERROR broadcasts with a STATUS extra reach here, and only an expanding
                // error needs the animation stopped.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_LOADING: 
                    case ERROR_SAVING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        Radio68996.this.stopRefreshAnimation();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
