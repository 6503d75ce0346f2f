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

import java.io.File;
import java.io.IOException;

public class Radio68954 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean enabledDefault = true;
    /**
     * Created in the static initializer and shared by all instances; isParentReachable asks it
     * whether this activity's parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Background color for the playback controls. It is stored only when onToolbarSwatchReady
     * receives a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It survives recreation through the bundle, and the
     * Stopped handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so its uses check it for
     * null first. onStop and onServiceDisconnected leave it in place, so it can still point at a
     * service that is no longer bound.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true in onStart before the connection callback arrives, so a second onStart does not
     * bind again. onStop unbinds only while it is true and then resets it, as does
     * onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * Cache service reference from the cache connection. When it is null, the context menu starts
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Like audioServiceReceiver, these two receivers are non-null exactly between registration in
     * onStart and unregistration in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. The three receivers register and unregister through it, so they only
     * see broadcasts sent within this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop. Its result tells
     * whether the list must be redrawn.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog. onSaveInstanceState
     * reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. onSaveInstanceState captures it while the
     * dialog shows, onCreate restores it from the bundle and onPrepareDialog applies it. Loading
     * new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the text of the track-info dialog. showTrackInfo or the metadata
     * callback fills them, onPrepareDialog shows each non-empty one, and the bundle carries them
     * across recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is set from the context menu request and cleared
     * when the lookup ends, and it is saved as a parcelable so a recreated activity knows a lookup
     * was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, whichever task type onPrepareDialog chose. The progress dialog's
     * cancel listener and onDestroy cancel it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Address of the last stream whose info request failed with an HTTP or bad-HTML error.
     * isNewHtml compares against it so the same address is not requested again. volatile makes a
     * write visible to any thread that later reads the field.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes through the playlist manager service instead of straight from
     * resources. It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry captured by onCreateOptionsMenu when refreshNeeded is set, and null otherwise.
     * Expanding or collapsing its action view shows or hides refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. onServiceConnected may replace it with the service's instance
     * and PlaylistManagerReceiver with the manager's, so code should not keep an older reference
     * across those events.
     */
    private Playlist playlist;
    private TrackInfoTask cacheHandle;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppInfo. It supplies the app name for share text when there
     * is no track text.
     */
    int appNameResId;
    /**
     * Both are -1 when no ringtone, notification or alarm request is pending. Otherwise they hold
     * the menu group (1, 2 or 3) and the track index while the user goes through the settings or
     * storage permission prompts. Each way out of those prompts resets them.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * One Toast is kept and reused, so showToast replaces the text of the same toast instead of
     * making a new one for each message.
     */
    private Toast toast;
    /**
     * Tint for the control icons and texts; applyToolbarTheme replaces this starting value.
     * controlColorAlt holds the theme's accent color and falls back to controlColor.
     */
    private int controlColor;
    private int controlColorAlt;
    /**
     * serviceBound follows the audio connection callbacks, and serviceBinding marks a bindService
     * call whose callback has not arrived yet. onStart binds only when both are false, and onStop
     * unbinds when either is true.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate the context menu entries and their handling. Ringtone, notification and
     * alarm start disabled and share starts enabled; a group is acted on only while its flag is
     * true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar. When false, it removes
     * the share entry.
     */
    private boolean shareMenuEnabled;
    /**
     * Phase of the elapsed-time blink. The blink runnable shows or hides timeCurrentView from it
     * and flips it on each run.
     */
    private boolean blinkVisible;
    /**
     * Created with the constructing thread's looper, which is the main thread for an activity, so
     * runnables posted to it can touch views.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever runs first,
     * onServiceConnected or refreshTrackList, consumes it and resets it to -1, so it is acted on
     * at most once.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blink of the elapsed time while playback is paused. It starts on Paused and stops
     * on Preparing, Stopped, Playing and in onStop.
     */
    private BlinkTimer periodicRunner;
    /**
     * Polls the service position once per second while it plays. The runnable posts itself again,
     * so it ends by itself when playback is no longer playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets the defaults and builds the two connections and two runnables once for each instance.
     * -1 marks ids and indexes that are not set yet.
     */
    public Radio68954() {
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.controlColor = 0xdfffffff;
        this.controlColorAlt = 0xdfffffff;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, adopts the service, updates the UI from what the service is already doing,
        // reconciles the two playlists, and then consumes any pending auto-play.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service instance, and from here on the
                // activity calls the service directly.
                Radio68954.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Radio68954.this.serviceBound = true;
                // Runs first so the title, time and buttons match a service that was already
                // playing when the activity started.
                Radio68954.this.updateNowPlayingUi();
                // A service paused on this same playlist restarts the time blink, which onStop had
                // stopped.
                if (Radio68954.this.audioService != null && Radio68954.this.isPlayingCurrentPlaylist()
                        && Radio68954.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Radio68954.this.periodicRunner != null) {
                        Radio68954.this.periodicRunner.start();
                    }
                }
                // An empty service takes this activity's list. A service that already holds the
                // same playlist keeps its own instance, and the activity and adapter adopt it so
                // the current index and state come from the service. A service holding a different
                // non-empty playlist is left alone.
                if (Radio68954.this.playlist != null && Radio68954.this.audioService != null) {
                    Playlist servicePlaylist = Radio68954.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio68954.this.audioService.setPlaylist(Radio68954.this.playlist);
                        Radio68954.this.audioService.playerType = 3;
                        Radio68954.this.audioService.setAutoPlay(false);
                    } else if (Radio68954.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio68954.this.playlist = servicePlaylist;
                        Radio68954.this.audioService.playerType = 3;
                        Radio68954.this.audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Radio68954.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track from the intent takes priority over the generic pending flag, which
                    // starts from track 0. Both are cleared so a reconnect does not restart
                    // playback.
                    if (Radio68954.this.autoPlayTrack >= 0) {
                        Radio68954.this.playTrack(Radio68954.this.autoPlayTrack);
                        Radio68954.this.autoPlayTrack = -1;
                        Radio68954.this.autoPlayPending = false;
                    } else if (Radio68954.this.autoPlayPending) {
                        Radio68954.this.playTrack(0);
                        Radio68954.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last value until
                // onDestroy.
                Radio68954.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cache service is given its file names before the sync task starts. A new
                // CacheSyncTask runs on each connect, holds this activity in its activity field,
                // and is cancelled in onStop.
                Radio68954.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Radio68954.this.cacheBound = true;
                Radio68954.this.cacheService.setCurrentFile("audio_cache.dat");
                Radio68954.this.cacheService.requestLoad("Radio68954_cache.dat");
                Radio68954.this.cacheTask = new CacheSyncTask();
                Radio68954.this.cacheTask.activity = Radio68954.this;
                Radio68954.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clearing cacheBound lets the next onStart bind again.
                Radio68954.this.cacheBound = false;
                Radio68954.this.cacheHandle = null;
            }
        };
        // Each run toggles the time view. blinkVisible starts false, so the first run hides the
        // view and sets the flag, and the second shows it and clears the flag. BlinkTimer sets the
        // period.
        this.periodicRunner = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio68954.this.timeCurrentView != null) {
                    if (Radio68954.this.blinkVisible) {
                        Radio68954.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Radio68954.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio68954.this.blinkVisible = !Radio68954.this.blinkVisible;
                }
            }
        });
        // With a seek bar, the bar and the time text are both updated; without one, only the time
        // text is. A position of -1 means the service has none and shows as 0:00. The runnable
        // posts itself again after 1000 ms only while the service reports playing.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio68954.this.audioService != null) {
                    if (Radio68954.this.seekBar != null) {
                        int position = Radio68954.this.audioService.getPosition();
                        if (position != -1) {
                            Radio68954.this.seekBar.setProgress(position);
                            Radio68954.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            // -1 goes to the seek bar unchanged, and ProgressBar clamps it to its
                            // minimum.
                            Radio68954.this.seekBar.setProgress(position);
                            Radio68954.this.setTimeText("0:00");
                        }
                        if (Radio68954.this.audioService.isPlaying()) {
                            Radio68954.this.seekBar.postDelayed(Radio68954.this.progressUpdater, 1000L);
                        }
                    } else {
                        int position = Radio68954.this.audioService.getPosition();
                        if (position != -1) {
                            Radio68954.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio68954.this.setTimeText("0:00");
                        }
                        if (Radio68954.this.audioService.isPlaying()) {
                            Radio68954.this.timeCurrentView.postDelayed(Radio68954.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68954");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                // Info is offered only when the item exists. A null item still gets a generic
                // header and the other entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both its flag and a phone; hasPhoneService treats a missing
            // TelephonyManager as a phone.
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68954_activity_title);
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
        // Code 50 comes back from the system write-settings screen that requestSettingsPermission
        // opens. The grant is checked again with canWriteSettings instead of being read from
        // resultCode. When granted, saveToStorage goes on to the storage permission; otherwise the
        // pending request is dropped. super receives the result for every code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the request was already dropped, for example by a cancelled dialog, the
                // pending fields are -1 and nothing is saved.
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    saveToStorage(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Without a bound service the tap does nothing. The service first receives this
                // playlist, then a PLAY intent with the playlist's current index, or 0 when there
                // is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68954");
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the other track
                // itself. Otherwise only the local cursor moves and the list redraws to show the
                // new position. With no playlist a toast appears.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle switches between SEQUENTIAL and SHUFFLE, starting from the order
                // getPlayOrder returns.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id selects the action. Id -1 and unknown
        // groups go to super; the other paths return true.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            // Groups 1 to 3 need WRITE_SETTINGS first. With it, the request goes straight to
            // saveToStorage. Without it, the user is sent to the settings screen and
            // onActivityResult continues from there. A disabled flag leaves the item unhandled,
            // yet the method still returns true.
            if (groupId != 6) {
                Intent intent = null;
                boolean handled = false;
                outer:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                saveToStorage(1, id);
                                return true;
                            }
                            requestSettingsPermission(1, id);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                saveToStorage(2, id);
                                return true;
                            }
                            requestSettingsPermission(2, id);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                saveToStorage(3, id);
                                return true;
                            }
                            requestSettingsPermission(3, id);
                            return true;
                        }
                        break;
                    // Share uses formatNowPlaying for the selected row. A missing item or playlist
                    // shows a toast and returns true without starting anything.
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(id);
                                if (selected != null) {
                                    String nowPlaying = formatNowPlaying(selected);
                                    // formatNowPlaying returns an empty string when the item has
                                    // no text, and the app label is used instead.
                                    String shareText = nowPlaying.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
                                            : nowPlaying;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                    // Groups 11 to 19 are playback and cache actions on the row. A plain break
                    // inside this inner switch reaches the Play analytics event below, while break
                    // outer skips it.
                    default:
                        switch (groupId) {
                            // Group 11 downloads a downloadable, non-live item and plays it when
                            // the download finishes. The play request travels as a PendingIntent
                            // carrying the track index, player type, playlist id, manager prefix
                            // and optional title, plus a second PendingIntent that reloads the
                            // saved playlist.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(id);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator. Extras are not part of PendingIntent
                                        // matching, so reusing a code with an equal intent could
                                        // return an earlier PendingIntent that still holds old
                                        // extras.
                                        int nextId = IdGenerator.next();
                                        Playlist playlist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", id);
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68954_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio68954_PlaylistManager.createLoadIntent(this, "Radio68954_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // A bound cache service downloads directly. Otherwise
                                            // AudioCacheService is started with a DOWNLOAD intent
                                            // carrying the same autoplay request.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(selected.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // getService returned null, so nothing was queued and an
                                        // error toast is shown.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            // Group 12 queues a download without autoplay, either through the
                            // bound service or through a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(id);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.queueDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            // Group 13 cancels a download and needs the bound cache service;
                            // without it nothing happens.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem selected = this.playlist.getItem(id);
                                    if (selected != null) {
                                        this.cacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            // Groups 14 and 15 both play the row and log a Play event.
                            case 14:
                            case 15:
                                playTrack(id);
                                break;
                            // Pause (16) and stop (17) act only when the row is the current track
                            // of the playlist the service holds, so a long press on another row
                            // does not interrupt playback.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            // Group 18 resets the row's cached play position to 0. For the
                            // service's current track, the player is released first. The list
                            // redraws only when something was reset.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.releasePlayer();
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(id), 0);
                                        }
                                        handled = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(id), 0);
                                        handled = true;
                                    }
                                    if (handled) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            // Group 19 deletes the cached file, either directly or through a
                            // DELETE intent to AudioCacheService.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(id);
                                    if (selected != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCached(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68954");
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(id);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list and restores saved state. It then decides how the playlist
        // is obtained: built here from resource arrays, loaded through the playlist manager, or
        // left to a manager operation already running, whose broadcast delivers it later.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68954_activity_title);
        // The radio_controls layout replaces the stub. If inflation returns nothing, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the root id from radio_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up lazily, and other methods repeat this null check, so a layout
        // that lacks one of them still works.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView that adapter changes do not alter the view's own size.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks an unset appNameResId. It is filled once from AppInfo.getAppNameResId.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // A recreated activity restores the track-info state, status text, refresh flags and
        // expandability. A saved trackInfoItem means a lookup was interrupted, and
        // gettingTrackInfo records this for the playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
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
                // The status text is shown again at once. trackTitleView is still null here, so
                // setTrackTitle looks the view up.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is idle, expandability is worked out from the type and file arrays. An
        // expandable list is loaded by the manager and arrives by broadcast; otherwise it is built
        // here from the four resource arrays and shown at once.
        if (!Radio68954_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68954_track_types, R.array.Radio68954_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // While a track-info dialog is showing or being fetched, the load passes a maximum
                // age of 0. Otherwise it passes 86400000 ms, which is 24 hours.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Path, source, modes and id are the same values loadPlaylistFromResources uses;
                // the id is this class's name.
                builder.path = "Radio68954/radio_playlist_378077_396765_68954";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio68954_track_files,
                        R.array.Radio68954_track_titles, R.array.Radio68954_track_descriptions,
                        R.array.Radio68954_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlayOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshTrackList();
            }
        } else if (savedInstanceState == null) {
            boolean expandable = Playlist.isExpandable(this, R.array.Radio68954_track_types, R.array.Radio68954_track_files);
            this.playlistExpandable = expandable;
            this.refreshNeeded = expandable;
            if (Radio68954_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else if (Radio68954_PlaylistManager.isExpanding(this)) {
            updateRefreshItem();
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner ad into contentAdLayout; onDelayedAdLoad does the same.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarTheme to take the control color from the theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows lookup progress. Both are managed dialogs,
        // so removeDialog(3) makes the next showDialog(3) build a new one.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK and on cancel keeps a recreated activity
                                // from reopening the dialog.
                                Radio68954.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio68954.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup task, forgets its item and discards the
                        // dialog, so the next request builds a new one.
                        if (Radio68954.this.trackInfoTask != null) {
                            Radio68954.this.trackInfoTask.cancel(true);
                            Radio68954.this.trackInfoTask = null;
                            Radio68954.this.trackInfoItem = null;
                            Radio68954.this.removeDialog(3);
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
        // The menu is rebuilt from radio_list_options_menu, and the share and refresh entries are
        // kept or removed according to the flags.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays in the toolbar when it is enabled and is
                // removed from the menu otherwise.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            // The refresh item is captured here, and a spinner requested before the menu existed
            // starts now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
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
        // The lookup is cancelled and the references dropped; unbinding has already happened in
        // onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Items handled here return true. Others, including the shuffle items, go to super.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh first saves the list position, then rebuilds the playlist through the
            // manager's EXPAND action, which also starts the spinner. Two Refresh events are
            // logged, one with a label and one without.
            case R.id.refresh:
                savePlaybackState();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68954");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service first: its now-playing text wrapped in
            // listening_to, unless that text is empty or equals no_track, followed by the URI of a
            // remote current item. Without a service track, the playlist's current item is
            // formatted instead. An empty result falls back to listening_to with the app name.
            // Example: text Track A and remote URI U give listening_to(Track A), a space, then U.
            case R.id.share:
                String shareSubject = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareSubject.length() > 0) {
                            shareSubject = shareSubject + " ";
                        }
                        shareSubject = shareSubject + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareSubject = formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = shareSubject.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
                        : shareSubject;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // The order is stored, but handled stays false, so super also receives the item.
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop counts as handled even without a service, in which case nothing is sent.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The scroll position and playback cursor are saved each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills a managed dialog each time it is shown. For dialog 2 the stored strings go into
        // the view; for dialog 3 the lookup starts here.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set; otherwise the previous
            // contents stay.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section (artist, album, year, shoutcast, description) has a heading, a
                // divider line and a text. All three are shown when the string is non-empty and
                // set to GONE otherwise, so a missing section leaves no blank space.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the dialog lays out the
                        // description. Before layout the scroll view has no content height, and
                        // the offset would be clamped away.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio68954.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Live streams request station info unless their address failed before, in which case
            // empty info is shown at once. Other items read media metadata from the asset or from
            // the remote address.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        // A loaded result opens the info dialog. An HTTP or bad-HTML error records
                        // the address so later requests for it skip the network.
                        StreamInfoTask.LoadListener streamListener = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 info) {
                                Radio68954.this.showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamTask;
                        // The task is stored in trackInfoTask so cancelling dialog 3 stops it.
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }
                this.trackInfoItem = audioItem;
                // When metadata arrives, the lookup state is cleared and dialog 2 replaces the
                // progress dialog. Null metadata gives empty artist, album and year, and the
                // shoutcast section is blank for non-stream items.
                MetadataCallback metadataListener = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                };
                // Assets are opened relative to the playlist folder when the folder is non-empty.
                // Example: folder radio and uri a.mp3 give radio/a.mp3; without a folder the uri
                // is used alone.
                if (audioItem.isAsset()) {
                    MetadataLoadTask loadTask = new MetadataLoadTask(metadataListener);
                    this.trackInfoTask = loadTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor.
                        loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio68954.this.removeDialog(3);
                                    Toast.makeText(Radio68954.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item was recorded, so the progress dialog is removed on the next message and an
            // error toast is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio68954.this.removeDialog(3);
                        Toast.makeText(Radio68954.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the storage permission requests made by saveToStorage. An empty
        // result array counts as refused.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every request code, including codes passed to super;
        // setTrackAs above has already read the index.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the list is expandable, ads are reset and the manager's status chooses the reload.
        // EXPANDED rebuilds from resources, and SAVED reloads the file with a maximum age of
        // 86400000 ms. Other statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68954_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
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
        // retainingInstance is set here and cleared in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match those read in onCreate. GettingTrackInfo is written only while a lookup
        // is running, so its absence means no lookup was running.
        super.onSaveInstanceState(savedInstanceState);
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise it is
        // not written, and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three local receivers. The binding flags are set
        // before the callbacks arrive, so a repeated onStart does not bind twice. Each receiver is
        // created only when its field is null.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            // The bind intent carries a START action and player type 3, the same player type this
            // class passes in its other service calls.
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes from the service reference kept from an earlier connection. On the first start
        // audioService is still null, and nothing changes.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds, unregisters the receivers and stops the UI timers.
        super.onStop();
        if (this.playlistExpandable && !Radio68954_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The bound flags are reset when a binding existed or was pending.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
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
        // The progress updates and the blink stop here; onStart and onServiceConnected start them
        // again.
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
            // The time view is made visible so it is not left hidden in the middle of a blink.
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (this.periodicRunner != null) {
            this.periodicRunner.stop();
        }
        // The cached views are dropped so they are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the controls keep their background. applyToolbarTheme then
        // takes the tint from textColor, or from the theme when that is -1 too.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts. onReceive compares the
     * action against RINGTONE_SET and ERROR.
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
     * Applies results from the playlist manager service. Loaded and expanded playlists replace
     * this activity's list, and a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = false;
            // Whether the service has no playlist or the old one is decided before the list is
            // replaced, because afterwards this.playlist already points at the new instance.
            if ("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio68954.this.audioService != null
                        && (Radio68954.this.audioService.getPlaylist() == null
                        || Radio68954.this.audioService.getPlaylist().isSamePlaylist(Radio68954.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                // A loaded list always starts with repeat off and the stored shuffle order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = Radio68954.this.getPlayOrder();
                Playlist loaded = Radio68954_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio68954.this.playlist = loaded;
                    Radio68954.this.playlist.repeatMode = repeatMode;
                    Radio68954.this.playlist.shuffleMode = playOrder;
                    // syncServicePlaylist carries the service's current track over to the new
                    // list, which is then shown and saved back.
                    Radio68954.this.syncServicePlaylist(Radio68954.this.playlist);
                    Radio68954.this.refreshTrackList();
                    Radio68954.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio68954.this.audioService.setPlaylist(Radio68954.this.playlist);
                        Radio68954.this.audioService.playerType = 3;
                    }
                    Radio68954.this.updateNowPlayingUi();
                    if (Radio68954.this.audioService != null && Radio68954.this.isPlayingCurrentPlaylist()
                            && Radio68954.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio68954.this.periodicRunner != null) {
                            Radio68954.this.periodicRunner.start();
                        }
                    }
                }
                return;
            }
            // With no saved list, the manager is asked to expand the list from resources.
            if ("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio68954.this.loadPlaylistFromResources();
                return;
            }
            // Same as LOADED but without saving here, since loadPlaylistFromResources asks the
            // manager to save after expanding. The refresh spinner stops whether or not a playlist
            // came back.
            if ("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio68954.this.audioService != null
                        && (Radio68954.this.audioService.getPlaylist() == null
                        || Radio68954.this.audioService.getPlaylist().isSamePlaylist(Radio68954.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = Radio68954.this.getPlayOrder();
                Playlist expanded = Radio68954_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio68954.this.playlist = expanded;
                    Radio68954.this.playlist.repeatMode = repeatMode;
                    Radio68954.this.playlist.shuffleMode = playOrder;
                    Radio68954.this.syncServicePlaylist(Radio68954.this.playlist);
                    Radio68954.this.refreshTrackList();
                    if (serviceUsesPlaylist) {
                        Radio68954.this.audioService.setPlaylist(Radio68954.this.playlist);
                        Radio68954.this.audioService.playerType = 3;
                    }
                }
                Radio68954.this.stopRefreshSpinner();
                return;
            }
            // Errors carry a PlaylistStatus name. ERROR_EXPANDING stops the spinner, and saving or
            // loading errors change nothing. valueOf throws if the STATUS extra is not a
            // PlaylistStatus name.
            if (!"com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio68954.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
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
     * Applies playback broadcasts from the audio service. Broadcasts are ignored unless the
     * service holds this playlist, so playback started from another list does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio68954.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState value; valueOf throws on an unknown or
                // missing name.
                String state = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, shows pause, stops the blink and resets the
                    // time to 0:00.
                    case Preparing:
                        if (Radio68954.this.audioService != null) {
                            Radio68954.this.setTrackTitle(Radio68954.this.audioService.getNowPlayingText());
                        }
                        Radio68954.this.updatePlayPauseButtons(true);
                        if (Radio68954.this.periodicRunner != null && Radio68954.this.timeCurrentView != null) {
                            Radio68954.this.periodicRunner.stop();
                            Radio68954.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio68954.this.seekBar != null) {
                            Radio68954.this.seekBar.setProgress(0);
                        }
                        Radio68954.this.setTimeText("0:00");
                        break;
                    // Stopped finds the seek bar if needed, resets the bar and time, shows play,
                    // stops the blink, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (Radio68954.this.seekBar == null) {
                            Radio68954.this.seekBar = (SeekBar) Radio68954.this.findViewById(R.id.seekbar);
                        }
                        if (Radio68954.this.seekBar != null) {
                            Radio68954.this.seekBar.setProgress(0);
                        }
                        Radio68954.this.setTimeText("0:00");
                        Radio68954.this.updatePlayPauseButtons(false);
                        if (Radio68954.this.periodicRunner != null && Radio68954.this.timeCurrentView != null) {
                            Radio68954.this.periodicRunner.stop();
                            Radio68954.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio68954.this.statusText != null
                                && !Radio68954.this.statusText.equals(Radio68954.this.getString(R.string.no_track))) {
                            Radio68954.this.setTrackTitle("");
                        }
                        break;
                    // Playing reloads the title and time from the service and stops the blink.
                    // Paused shows play and starts the blink.
                    case Playing:
                        Radio68954.this.updateNowPlayingUi();
                        Radio68954.this.updatePlayPauseButtons(true);
                        if (Radio68954.this.periodicRunner != null && Radio68954.this.timeCurrentView != null) {
                            Radio68954.this.periodicRunner.stop();
                            Radio68954.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio68954.this.updatePlayPauseButtons(false);
                        if (Radio68954.this.periodicRunner != null) {
                            Radio68954.this.periodicRunner.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so the rows show their playback state.
                RecyclerView.Adapter adapter = Radio68954.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0. It sets both the bar and the time, or only
            // the time when there is no bar.
            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio68954.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    Radio68954.this.seekBar.setProgress(position);
                    Radio68954.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                Radio68954.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty text becomes no_track. While the service is stopped and the title has been
            // blanked, new text is replaced with an empty string so the title stays blank.
            // Example: after Stopped, statusText is empty, which is not no_track, so incoming text
            // is cleared.
            if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio68954.this.audioService != null
                            && Radio68954.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio68954.this.statusText != null
                            && !Radio68954.this.statusText.equals(Radio68954.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio68954.this.getString(R.string.no_track);
                }
                Radio68954.this.setTrackTitle(nowPlayingText);
                return;
            }
            // An ERROR broadcast shows its message as the title. TRACK_CHANGED changes nothing
            // here.
            if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio68954.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that checks the cache service's records for this playlist against the files
     * on storage and the service's playback state. It returns whether anything changed, and it
     * reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68954 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service are read once into locals, so the whole pass works on the
            // same pair.
            Playlist playlist = this.activity.playlist;
            AudioService currentService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts as ready, since the pass only checks whether
                // files exist.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With the audio service, the download queue and play states are reconciled as
                // well; without it, only the file checks below run.
                if (currentService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    // For a different playlist, each row is compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A cached record whose file is missing, or whose storage is
                                // unavailable, is marked uncached. A DOWNLOADED record not yet
                                // flagged cached becomes cached if the file exists and NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads are queued again when NetworkState allows
                                // downloads and the item is downloadable and not live. A record
                                // left in PLAYING or STREAMING for a row that is not the current
                                // track becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service. When it is neither playing nor paused, the record is left
                            // as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same file checks as above, skipping records that need no change.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // Boxed result read by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread and redraws the list only when the pass finished and changed
            // something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    static {
        // Runs once when the class loads.
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Builds share text for an item. With a title, album, artist and year are added in brackets,
     * comma-separated in that order, and a remote item then adds its URI. Without a title the URI
     * is used alone. Example: title T and artist B give T (B), and a remote item with URI U gives
     * T (B) U. A non-empty result is wrapped in listening_to; null input gives an empty string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(title).append(" (");
                    if (hasAlbum) {
                        stringBuilder.append(album);
                        if (hasArtist) {
                            stringBuilder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        stringBuilder.append(artist);
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        stringBuilder.append(year);
                    }
                    stringBuilder.append(")");
                    title = stringBuilder.toString();
                }
                if (audioItem.isRemote()) {
                    // title is non-empty on this path, so a space separates it from the URI.
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A non-empty text is wrapped in listening_to; an empty one is returned as it is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a track as ringtone, notification or alarm.
     * Without the permission, a rationale dialog or the system prompt follows, with the group id
     * as request code, and onRequestPermissionsResult finishes the job. With it, the group maps to
     * a RingtoneManager type and the pending request is cleared.
     */
    private void saveToStorage(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale returns true after an earlier refusal, so the
            // reason is explained first. OK then sends the request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Anything other than BUTTON_POSITIVE drops the pending request.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio68954.this.pendingRequestCode = -1;
                                Radio68954.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68954.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio68954.this.pendingRequestCode);
                                return;
                            default:
                                Radio68954.this.pendingRequestCode = -1;
                                Radio68954.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio68954.this.pendingRequestCode = -1;
                        Radio68954.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age. The
     * result is expected through the broadcasts PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.action.LOAD", null, this, Radio68954_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68954_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track-info strings from stream info and opens dialog 2. The lookup state is
     * cleared at once, and the UI work is posted to the handler so it runs on the UI thread after
     * the current call returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio68954.this.removeDialog(3);
                    String shoutcast;
                    // The shared empty info instance is compared by identity, and it or null gives
                    // a title-only dialog. Otherwise the song title follows the station title
                    // after a blank line, and status, listeners, peak, maximum and bitrate fill
                    // the shoutcast section one per line. Example: station S playing P gives S, an
                    // empty line, then P.
                    if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio68954.this.trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;
                        // Any status other than 0 reads as online.
                        shoutcast = Radio68954.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + Radio68954.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + Radio68954.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + Radio68954.this.getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + Radio68954.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio68954.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Radio68954.this.trackInfoShoutcast = shoutcast;
                    Radio68954.this.trackInfoArtist = "";
                    Radio68954.this.trackInfoAlbum = "";
                    Radio68954.this.trackInfoYear = "";
                    Radio68954.this.trackInfoDescription = item.description;
                    Radio68954.this.trackInfoScrollY = 0;
                    Radio68954.this.showingTrackInfo = true;
                    Radio68954.this.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", Radio68954.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the order to the local list, the service's list and the PLAYLIST_MODE preference,
     * which getPlayOrder reads back. A non-empty message shows a toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat: the service, the local list and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. A dismissal
     * by back press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, positiveListener).setNegativeButton(R.string.cancel_button, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing on this playlist. Play and pause swap visibility, one
     * VISIBLE and the other GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a cache service or a name. Otherwise the cache service resolves the
     * name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCachedPath(path)).exists();
    }

    /**
     * A null address is never new, and neither is the address that last failed, so its lookup is
     * skipped.
     */
    private boolean isNewHtml(String htmlValue) {
        return htmlValue != null && !htmlValue.equals(this.lastBadHtml);
    }

    /**
     * Records the pending request and offers to open the system screen that grants WRITE_SETTINGS
     * to this package; the answer returns to onActivityResult with code 50. Cancel or dismissal
     * clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio68954.this.pendingRequestCode = -1;
                        Radio68954.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        Radio68954.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio68954.this.pendingRequestCode = -1;
                        Radio68954.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio68954.this.pendingRequestCode = -1;
                Radio68954.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a list nothing happens. When the service playlist does not match
        // the current list, the handover goes ahead only if it is the same playlist, and the
        // current index is carried over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list by item, then
                    // by URI. Example: the service list reports -1 and the item sits at 6 in the
                    // new list, so 6 becomes the new list's index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reflects what the service is doing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service receives the new list even when it had none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private void applyToolbarTheme(int toolbarTheme) {
        // -1 resolves the primary color of the toolbar theme; if the theme attribute does not
        // resolve, controlColor keeps its previous value. Any other value is used as given. The
        // alt color is the theme's accent, with controlColor as fallback.
        if (toolbarTheme == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTheme = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                this.controlColor = toolbarTheme;
            }
        } else {
            this.controlColor = toolbarTheme;
        }
        this.controlColorAlt = this.controlColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), this.controlColor);
        }
        // SRC_IN replaces each icon's colors with the tint while keeping its shape. The title and
        // time texts take the same color.
        ImageView currentItem = (ImageView) findViewById(R.id.play);
        if (currentItem != null) {
            currentItem.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        currentItem = (ImageView) findViewById(R.id.pause);
        if (currentItem != null) {
            currentItem.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTextView = (TextView) findViewById(R.id.track_title);
        if (currentTextView != null) {
            currentTextView.setTextColor(this.controlColor);
        }
        currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(this.controlColor);
        }
        currentItem = (ImageView) findViewById(R.id.stop);
        if (currentItem != null) {
            currentItem.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackAs(int position, int trackType) {
        // Checks, in this order, that external storage is mounted, a playlist exists, the row is
        // valid, the item is not a live stream, and a phone exists when the type is ringtone. The
        // first failure shows its toast; otherwise SetRingtoneService receives the item, folder
        // and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(trackType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && trackType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", selected);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", trackType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(trackType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // The view is looked up once and kept; if the layout lacks it, the call does nothing.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        // Moves the cursor even without a service. Playback starts only when the adapter returns
        // an item and the service is present: the service takes this list, then a PLAY intent with
        // the index.
        AudioItem selected = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (audioListAdapter != null) {
            // The item comes from the adapter, so the index must be valid for the list the adapter
            // shows.
            selected = (AudioItem) audioListAdapter.getItem(trackIndex);
        }
        if (selected != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi set the title again, since
            // it only does so while that view is null.
            this.trackTitleView = null;
            // When not bound, the same intent binds the service, and onServiceConnected then
            // updates the UI.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored in statusText before it is shown, so it is saved even when the view
        // is missing.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    private String typeLabel(int type) {
        // Label for a RingtoneManager type in toasts; any other type throws.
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

    private static String getAnalyticsEventName() {
        // Returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void loadPlaylistFromResources() {
        // Gives the manager a playlist built with the path, source, modes and id, then asks it to
        // expand the four resource arrays into that list and save the result to the playlist file.
        // The spinner starts, or is remembered, at once.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68954_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68954/radio_playlist_378077_396765_68954";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68954_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68954_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68954_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68954_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68954_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68954_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    private void refreshTrackList() {
        // Attaches the adapter the first time and swaps its playlist afterwards, restores the
        // saved scroll position, then consumes any pending auto-play.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68954));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // because && binds tighter than ||. Example: paused on this playlist gives false
                // || (true && false), so nothing plays.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // Preferences file for the shuffle and repeat modes, separate from the activity-private
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlayOrder() {
        // The stored PLAYLIST_MODE preference takes priority. Without one, the local list, then
        // the service, then SEQUENTIAL supply the order. A stored name that is not a ShuffleMode
        // makes valueOf throw.
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (order == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    private void savePlaybackState() {
        // Saves the first fully visible row as listIndex (0 when no row is fully visible), plus
        // the list's playback state and current index.
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the bound service holds the same playlist as this activity. The receivers and
        // controls use it as their gate.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs a user grant; earlier versions count as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshItem() {
        // Starts refresh progress by expanding the refresh action view. If the menu item does not
        // exist yet, startProgressWhenReady records the request.
        boolean startLater;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    private void stopRefreshSpinner() {
        // Collapses the action view and clears the recorded request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updateNowPlayingUi() {
        // Updates the title, time and buttons when the service holds this playlist. The title is
        // set only when trackTitleView is null, which is why playTrack clears that field. The poll
        // is removed before it is posted, so only one chain runs.
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position == -1) {
                    setTimeText("0:00");
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
        // is sent.
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68954.PlaylistManager.action.SAVE", null, this, Radio68954_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68954_playlist.json");
        Radio68954_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
}
