/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and playlist loading, saving and expanding through
 * the Radio68992_PlaylistManager service. onCreate builds the playlist from resource arrays or
 * asks the manager to load it; onStart binds both services and registers three local broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn. When the audio service
 * connects, the activity adopts the service's list if it is the same playlist, or hands over its
 * own when the service has none, and then starts any pending auto-play track. Service and manager
 * broadcasts update the title, time, play and pause buttons and rows, while the context menu and
 * dialogs cover ringtones, sharing, caching and track info.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives taps on the control buttons through onClick, and track taps and context-menu requests
 * from AudioListAdapter, which setupTrackList hands this activity as its listener.
 */
public class Radio68992 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Both are also read by CacheSyncTask through its owner reference; savePosition reads the
     * scroll position from layoutManager and setupTrackList restores it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * In the shown code seekBar is only looked up in the Stopped broadcast and cleared in onStop;
     * while it is null, position updates go only to the time text.
     */
    private SeekBar seekBar;
    /**
     * A null trackTitleView makes setTrackTitle look the view up again and makes
     * refreshPlaybackState fetch the now-playing title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private int swatchColor;
    /**
     * -1 marks the resource id as not yet looked up; onCreate replaces it through
     * AppInfo.getAppNameResId, and both share paths pass it to AppInfo.getAppName for the fallback
     * text.
     */
    int appNameResId = -1;
    private static boolean defaultEnabled = true;

    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no request is pending. The code is 1, 2 or 3 for ringtone, notification or alarm.
     * pendingPermissionTrack holds the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Starting value until applyToolbarColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces it with a theme or swatch colour; toolbarColorDark is derived
     * from it there.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarColorDark = 0xdfffffff;

    /**
     * serviceBinding is set as soon as bindService is called, serviceBound only once
     * onServiceConnected runs. onStart binds only while both are false, and onStop unbinds when
     * either is set, so a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags start false and decide which of the ringtone, notification and alarm
     * entries onCreateTrackMenu adds; onContextItemSelected checks the same flag again before
     * acting on groups 1 to 3.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the per-track share entry (group 4); showShare separately decides whether
     * the toolbar share item is kept or removed in onCreateOptionsMenu.
     */
    private boolean shareAllowed = true;
    private boolean showShare = true;

    /**
     * Last text passed to setTrackTitle. It survives a restart through the "StatusText" key and is
     * compared with the no_track string to decide whether a stop or a now-playing change should
     * blank the title.
     */
    private String statusText;
    /**
     * Flipped on each blink tick so the time view alternates between visible and invisible while
     * playback is paused.
     */
    private boolean progressVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the track-info error paths use it to run dialog work from listener callbacks.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int rotation = -1;
    /**
     * playlistExpandable is true when the list comes through Radio68992_PlaylistManager rather
     * than straight from resource arrays; it decides whether onRestart reloads and onStop saves.
     * autoPlayPending makes the next service connection or setupTrackList start track 0.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu and only when needsRefresh is true.
     * refreshInProgress records a spinner request made before the item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needsRefresh;
    /**
     * The same Playlist object is given to the adapter and, through setPlaylist, to the audio
     * service, so a change to its current index or modes is seen by all three.
     */
    private Playlist playlist;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is reset to -1 once
     * used so the track starts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the system asks for a non-configuration instance and cleared again at the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheLoader;
    /**
     * The track-info fields below hold what dialog 2 shows. They are filled by showTrackInfo or
     * the metadata callbacks, written to the saved state and read back in onCreate, so the dialog
     * can be rebuilt with the same text and scroll offset after a restart.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null means dialog 3 is waiting for a result. It is
     * saved as a Parcelable so onCreate can tell that a fetch was in flight.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task, cancelled from dialog 3's cancel listener and in onDestroy.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * Uri of the last stream whose info fetch failed with an HTTP or bad-HTML error; isNewBadHtml
     * compares against it so that stream is not fetched again. volatile makes a write from a
     * listener visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Set when dialog 2 is created; onPrepareDialog fills its fields and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection for AudioService. It completes the bind started in onStart or playTrack, then
     * reconciles the playlist with the service and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service rather than the service itself; the
            // null checks below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Updates title, time and buttons first; it does nothing unless the service already
            // holds this activity's playlist.
            refreshPlaybackState();

            // A service already paused on this list makes the time display blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // If the service holds a non-empty list that is the same playlist, the activity adopts
            // the service's object so both share one current index. If the service has no list or
            // an empty one, the activity's list is handed over. A different non-empty list is left
            // in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist albumList = audioService.getPlaylist();
                if (albumList != null && albumList.size() != 0) {
                    if (playlist.isSamePlaylist(albumList)) {
                        playlist = albumList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(albumList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayPending, which starts track
                // 0; both are cleared so a later reconnection does not replay them.
                if (autoPlayTrack >= 0) {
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
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // On connection the cache service is pointed at its data files, then CacheSyncTask
            // checks the cache records against storage. owner must be set before execute because
            // doInBackground reads every field through it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68992_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio68992.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // cacheBound is also set in onStart from bindService's return value; this keeps it
            // false after a disconnect until the next bind.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Row tap handler. A negative index is ignored; otherwise the track plays and a "Play"
     * analytics event is recorded.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68992");
    }

    /**
     * Each entry uses its group id to name the action and its item id to carry the track index;
     * for example the ringtone entry for track 5 is group 1, item 5, which onContextItemSelected
     * routes back. Nothing is added for an invalid index, and track info (group 6) is offered only
     * when the item exists.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasPhone is true unless the device reports
            // no phone type.
            if (ringtoneAllowed && hasPhone()) {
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

    /**
     * Dispatches on group id and uses the item id as the track index. An item id of -1 and unknown
     * groups go to the superclass. Cases that break out of the switch reach the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent shareIntent;
        switch (groupId) {
            // Groups 1 to 3 need two permissions in turn: when writing system settings is not yet
            // allowed, a dialog leads to the settings screen first and onActivityResult resumes
            // with checkPermissionAndSet; otherwise storage permission is checked at once.
            case 1:     // Set as ringtone
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemIndex);
                    } else {
                        checkPermissionAndSet(1, itemIndex);
                    }
                }
                break;
            case 2:     // Set as notification
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemIndex);
                    } else {
                        checkPermissionAndSet(2, itemIndex);
                    }
                }
                break;
            case 3:     // Set as alarm
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemIndex);
                    } else {
                        checkPermissionAndSet(3, itemIndex);
                    }
                }
                break;
            // Per-track share: buildShareText gives the track text, an empty result falls back to
            // the app-name text, and a missing playlist or item shows an error toast instead of
            // opening the chooser.
            case 4: { // Share
                if (shareAllowed) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            String text = buildShareText(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            }
            break;
            // Group 11 downloads a track and asks for it to be played once the download completes;
            // live streams and items that are not downloadable fall through to break.
            case 11: {
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(itemIndex);
                if (audioItem == null) {
                    break;
                }

                boolean canCache = audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                if (canCache) {
                    // Each PendingIntent gets its own request code from IdGenerator. With flags 0,
                    // a request matching an existing PendingIntent in request code and intent
                    // returns that existing one, so distinct codes keep each download's extras
                    // apart.
                    int toServiceRequestCode = IdGenerator.next();
                    Playlist serviceList = playlist;
                    String title = audioItem.title;

                    // The play intent carries what the service needs to rebuild this playlist
                    // later: track index, player type 3, playlist id, the manager prefix and the
                    // title when present, plus a nested PendingIntent that loads the saved
                    // playlist file.
                    Intent pendingToServiceIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                    pendingToServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemIndex);
                    pendingToServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    if (serviceList != null) {
                        pendingToServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", serviceList.id);
                    }
                    pendingToServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68992_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        pendingToServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                    }

                    Intent intent = Radio68992_PlaylistManager.createLoadIntent(this, "Radio68992_playlist.json");
                    pendingToServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                    PendingIntent pendingService = PendingIntent.getService(this, toServiceRequestCode, pendingToServiceIntent, 0);

                    if (pendingService == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // With the cache service bound the download is requested directly; otherwise
                    // the same request goes out as a DOWNLOAD intent whose extras carry the uri,
                    // the autoplay flag and the play PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, pendingService);
                    } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingService);
                        startService(serviceIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68992");
                    return true;
                }
            }
            break;
            // Group 12 queues a download without playing it, through the bound service when
            // available or a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(itemIndex);
                if (audioItem == null) {
                    break;
                }

                boolean canCache = audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                if (canCache) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
            // Group 13 cancels a download and needs the cache service bound; without it the case
            // breaks without doing anything.
            case 13: {
                if (playlist == null) {
                    break;
                }

                if (audioCacheService == null) {
                    break;
                }

                audioItem = playlist.getItem(itemIndex);
                if (audioItem == null) {
                    break;
                }

                audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }
            // Groups 14 and 15 both play the track at the given index and record a "Play" event.
            case 14:
            case 15: {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68992");
                return true;
            }
            // Pause and stop act only on the track currently selected in the list the service
            // holds; for any other row the case breaks without sending anything.
            case 16: { // Pause
                if (audioService == null) {
                    break;
                }

                boolean isCurrentList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (!isCurrentList || !playlist.isCurrentIndex(itemIndex)) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
                return true;
            }
            case 17: { // Stop
                if (audioService == null) {
                    break;
                }

                boolean isCurrentList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (!isCurrentList || !playlist.isCurrentIndex(itemIndex)) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
                return true;
            }
            // Group 18 resets a track's saved progress to 0, and for the current track also
            // releases the player. isCurrent is reused to mean that something changed, and only
            // then are the rows redrawn. With no cache service and a row that is not current
            // nothing happens.
            case 18: {
                if (playlist == null) {
                    break;
                }

                if (audioService == null) {
                    break;
                }

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.releasePlayer();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                    }
                } else if (audioCacheService != null) {
                    isCurrent = true;
                    audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                }

                if (isCurrent) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
            // Group 19 deletes a cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(itemIndex);
                if (audioItem == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteCached(audioItem.uri);
                } else {
                    Intent delCacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delCacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                    startService(delCacheIntent);
                }
                return true;
            }
            // Group 6 stores the item in pendingTrack and shows progress dialog 3; onPrepareDialog
            // for that dialog starts the actual fetch.
            case 6: { // Track info
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(itemIndex);
                if (audioItem == null) {
                    break;
                }

                audioItem.type.isLiveStream();
                pendingTrack = audioItem;
                showDialog(3);
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the toolbar menu: the share item is pinned as an action when showShare is set and
     * removed otherwise, and the refresh item is kept only when needsRefresh is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShare) {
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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshMenuItem is
            // available.
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * handled records whether a case consumed the item; unhandled ids, and cases that leave
     * handled false, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before refreshing so setupTrackList can scroll back
                // to it once the expanded list arrives.
                savePosition();

                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68992");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            // When the service has a track, the text comes from its now-playing text, skipping the
            // no_track placeholder, and a remote item's uri is appended; for example now-playing
            // "Song A" on a remote item gives the listening_to text for "Song A", a space, then
            // the uri. Otherwise the playlist's current item is used through buildShareText.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    int index = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (index != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = buildShareText(item2);
                    }
                }

                // Empty text at this point falls back to listening_to with the app name, so the
                // share sheet gets some text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;
            // Stop sends the service's stop action when bound and counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            // Repeat-mode items apply only when a playlist exists; setRepeatMode also updates the
            // service and stores the choice.
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
        }

        if (!handled) {
            boolean b = super.onOptionsItemSelected(item);
            if (b) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView is set up before a playlist is attached, and saved state is read before the
     * playlist source is chosen because the track-info flags change the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68992_activity_title);

        // The stub is swapped for the radio_controls layout; if inflation yields nothing the stub
        // is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and gets a listener only when the view
        // exists, so a layout without one of these ids leaves that field null.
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

        // R.id.recycler must be present in the content layout; unlike the buttons it is used
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // true when the track info dialog was showing or being fetched before the restart
        boolean restoringTrackInfo;
        // Restores the track-info and refresh state written by onSaveInstanceState; the keys must
        // match those written there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring track info even if the dialog was not yet
            // showing.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text; setTrackTitle also stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent helperIntent = getIntent();
        if (helperIntent != null) {
            // -1, the default, means no track should start automatically.
            autoPlayTrack = helperIntent.getIntExtra("AutoPlayTrack", -1);
            helperIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle: an expandable list is loaded from the saved file with a
        // maximum age of 86400000 ms (one day), or 0 while track info is being restored; a fixed
        // list is built at once from the resource arrays with the stored shuffle mode and repeat
        // off.
        if (!Radio68992_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68992_track_types, R.array.Radio68992_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68992/radio_playlist_378077_396765_68992";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68992_track_files, R.array.Radio68992_track_titles, R.array.Radio68992_track_descriptions, R.array.Radio68992_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = defaultShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name; refreshPlaylist builds its seed playlist with the same
                // id and path.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                setupTrackList();
            }
        } else {
            // While the manager is still loading or expanding, its broadcast will deliver the
            // list, so nothing is built here; expandability is recomputed only on a fresh start
            // because otherwise it was restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68992_track_types, R.array.Radio68992_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio68992_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's primary colour.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means none and leaves the controls background as it was; the text colour is
     * passed on, and -1 there again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int text) {

        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(text);
    }

    /**
     * Loads the banner again into the same container when the superclass reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * On return to a stopped activity an expandable list is brought up to date from the manager's
     * status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio68992_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request codes 1 to 3 are those passed to requestPermissions by checkPermissionAndSet; a
     * grant applies the matching sound type to the saved track. The pending code and track are
     * cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68992_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Overridden with an empty body, so the superclass's handling does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * The list position and playback state are written on every pause, so they survive the
     * activity being killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is taken from the live
     * dialog and written only while it is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View titleScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (titleScrollView != null) {
                trackInfoScrollY = titleScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding and registration are guarded, so a repeated onStart without an onStop does not bind
     * or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent AudioIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            AudioIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(AudioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's return value at once, so a failed bind leaves it
            // false and the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they hear only broadcasts
        // sent through it inside this app.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // audioService can still hold the reference from an earlier connection, so the display is
        // refreshed right away.
        refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio68992_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled on every item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // Clearing these makes the next refresh look the views up again; the progress updater is
        // removed and the time view left visible in case it was mid-blink.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        hideRefreshAction();
    }

    /**
     * Attaches the playlist to the list: the adapter is created on the first call and later only
     * given the new list. The scroll position saved by savePosition is restored, then pending
     * auto-play runs if the service is connected.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68992);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. For example, with the service paused on this same list, autoPlayTrack is
            // cleared without playing.
            if (autoPlayTrack >= 0) {
                boolean playlistsIdentical = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsIdentical)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsIdentical = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsIdentical)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Marks the index as current on the playlist even when the method returns early, then asks the
     * service to play it. If the adapter has no item there or the service is not connected,
     * nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service gets the playlist before the play intent so the index refers to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);

        startService(audioIntent);

        // Cleared so refreshPlaybackState fetches the new now-playing title.
        trackTitleView = null;

        // Without a bound service the play intent doubles as the bind intent; otherwise the
        // display is refreshed at once.
        if (!serviceBound) {
            serviceBinding = true;

            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackState();
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index; commit writes synchronously before returning.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; validPeriod is passed as the maximum age
     * in milliseconds.
     */
    private void loadPlaylist(long validPeriod) {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.action.LOAD", null, this, Radio68992_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68992_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", validPeriod);
        startService(playlistIntent);
    }

    /**
     * The list to save is passed through the manager's static current playlist, so that is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.action.SAVE", null, this, Radio68992_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68992_playlist.json");
        Radio68992_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. It is seeded with an empty
     * playlist carrying the same id, path and modes as the one onCreate builds, told which arrays
     * to read, and asked to save afterwards. The spinner stays until an EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void refreshPlaylist() {
        final Intent playlistIntent = new Intent("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68992_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68992/radio_playlist_378077_396765_68992";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = defaultShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio68992_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68992_track_files);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68992_track_titles);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68992_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68992_track_types);
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68992_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode defaultShuffleMode() {
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored string that names no ShuffleMode
        // constant.
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        // The stored mode wins. Without one, the playlist's, the service's or SEQUENTIAL is used.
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
     * Applies the mode to the activity's list and the service's list, which can be the same
     * object, and stores its name under PLAYLIST_MODE so defaultShuffleMode returns it next time;
     * a non-empty msg is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        Playlist albumList;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        albumList = null;
        if (audioService != null) {
            albumList = audioService.getPlaylist();
        }
        if (albumList != null) {
            albumList.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service and the playlist and stores its name under REPEAT_MODE; a
     * non-empty msg is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A single Toast is reused, so a quick run of messages replaces the text instead of queuing
     * several toasts.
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

    // Hands the freshly loaded playlist to the service, keeping the current track when it is the same list
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service has no list, the new one
        // is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service's list matches the activity's current list, only the playback
                // state is copied. Otherwise the service's list must be the same playlist as the
                // new one, or the method returns and the service keeps its list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while it still points at the
                    // item the service is playing; otherwise that item is searched for in the new
                    // list, first as an item and then by uri. For example, if the playing item
                    // moved from index 2 to 4, indexOf finds 4. An index of -1 is not applied.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the service's playback state before replacing the service's
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission. If writing
     * settings is now allowed and a request is pending, the storage check continues; if not, the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                        checkPermissionAndSet(pendingRequestCode, pendingPermissionTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Called from the stream-info listener, so the dialog work is posted to the main thread. The
     * task and pending item are cleared first, so a later restart does not fetch again.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata2 streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (mainHandler == null) {
            return;
        }

        final TrackMetadata2 info = streamInfo;
        final AudioItem item = audioItem;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Radio68992.this.removeDialog(3);

                String shoutcast = "";
                // The comparison is by identity with the shared empty object; only a real result
                // adds the song title and stream statistics.
                if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
                    String separator = System.getProperty("line.separator");
                    // For example, item title "Station A" and song title "Song B" give "Station
                    // A", two line separators, then "Song B"; an empty song title leaves just
                    // "Station A".
                    trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

                    // A non-zero status reads as online and zero as offline; each statistic goes
                    // on its own line.
                    if (info.status != 0) {
                        shoutcast += getString(R.string.metadata_status_online);
                    } else {
                        shoutcast += getString(R.string.metadata_status_offline);
                    }
                    shoutcast += separator;
                    shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    shoutcast += separator;
                    shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                    shoutcast += separator;
                    shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                    shoutcast += separator;
                    shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackTitle = item.title;
                }

                trackShoutcast = shoutcast;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                // The analytics label depends only on whether this uri differs from lastBadHtml.
                String status = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                Analytics.trackEvent("Radio", "Show Track Info", status);
            }
        });
    }

    /**
     * Builds share text from a track. For example title "T" with artist "A", no album and year "Y"
     * gives "T (A, Y)"; a remote item then gets a space and its uri appended. A track without a
     * title falls back to its uri, and with neither the result is empty, which callers replace
     * with the app-name text.
     */
    private String buildShareText(AudioItem item) {
        String tmpTitle = "";

        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String artStr = item.artist;
                String albumStr = item.album;
                String yearStr = item.year;
                boolean hasArtist = artStr != null && artStr.length() > 0;
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    audioTitle += " (";

                    if (hasArtist) {
                        audioTitle += artStr;
                        if (hasAlbum) {
                            audioTitle += ", " + albumStr;
                        }
                        if (hasYear) {
                            audioTitle += ", " + yearStr;
                        }
                    } else if (hasAlbum) {
                        audioTitle += albumStr;
                        if (hasYear) {
                            audioTitle += ", " + yearStr;
                        }
                    } else if (hasYear) {
                        audioTitle += yearStr;
                    }

                    audioTitle += ")";
                }

                if (item.isRemote()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += item.uri;
                }

                tmpTitle = audioTitle;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    tmpTitle = item.uri;
                }
            }
        }

        String shareText = tmpTitle.length() > 0 ? getString(R.string.listening_to, tmpTitle) : "";
        return shareText;
    }

    /**
     * Returns "radio_event"; the result depends on no state.
     */
    private String getEventName() {
        String eventName = "Radio";

        eventName = eventName.toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Handles the control-bar buttons by view id; ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands this list to the service and plays its current index, 0 when there is no
        // playlist, even if the service held another list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68992");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.prev) {
            // While the service holds this list, previous and next go to the service. Otherwise
            // only the local current index moves and the rows are redrawn, with no playback
            // started; without a playlist an error toast appears.
            if (isPlaylistPlaying()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles from the effective mode, so with nothing stored it starts from the
            // playlist's or the service's mode.
            Playlist.ShuffleMode shuffleMode = defaultShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Starts from the playlist's mode, so each tap selects the next one.
            switch (repeatMode) {
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                // toast.
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                }
                break;
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                }
                break;
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    private void checkPermissionAndSet(int requestCode, int index) {
        // Stored first because the rationale dialog and the permission request both finish
        // asynchronously. The request code (1 to 3) chooses the sound type, and pendingPermissionTrack
        // holds the track index.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = index;

        // With storage permission missing, a confirm dialog first explains it when the system says
        // a rationale should be shown, and its OK button issues the request with
        // pendingRequestCode; otherwise the request is made directly. Either way the result
        // arrives in onRequestPermissionsResult with the same code 1 to 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestMessage = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio68992.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(permissionRequestMessage, confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the code maps to its RingtoneManager type and is applied at once; a
            // code outside 1 to 3 does nothing, and the pending values are cleared in both cases.
            switch (requestCode) {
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

            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Records the pending action, then asks the user to allow writing system settings; OK opens
     * the system screen for this package with request code 50, handled in onActivityResult, while
     * the other button or a dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = index;

        String permissionRequestMessage = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(settingsIntent, 50);
                    }
                    break;
                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(permissionRequestMessage, confirmListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button constant;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, confirmListener).setNegativeButton(R.string.cancel_button, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when the service holds the same playlist as the activity, whether it is playing, paused
     * or stopped; false with no service or no list.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist albumList = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(albumList);
        }
        return isPlaying;
    }

    /**
     * True for a non-null path that is not the last stream whose info fetch failed; a null path
     * gives false.
     */
    private boolean isNewBadHtml(String trackPath) {
        return trackPath != null && !trackPath.equals(lastBadHtml);
    }

    /**
     * Play and pause are shown one at a time: pause only while playing on this activity's list,
     * play otherwise. Buttons still null are looked up again here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlaylistPlaying()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 every section is filled from the
     * saved fields, or hidden with its heading and line when empty; for dialog 3 it starts the
     * fetch whose result later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless track info is meant to be showing and the dialog view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable so it applies after
                        // the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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

            case 3: {
                // A missing item removes the progress dialog in a posted runnable, after this
                // preparation has finished, and shows an error toast.
                final AudioItem audioItem = pendingTrack;
                if (audioItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio68992.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                } else {
                    // Live streams get stream statistics unless their uri already failed, in which
                    // case dialog 2 is shown straight away with the empty info and just the item's
                    // title.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                                public void onLoaded(TrackMetadata2 streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                public void onError(String url, int code) {
                                    // HTTP and bad-HTML failures record the url so later requests
                                    // for the same stream skip the fetch; other error codes record
                                    // nothing, and this listener shows no dialog.
                                    if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.getEmptyStreamInfo());
                        }
                    } else {
                        // Other items read their tags: non-asset uris through RemoteInfoTask,
                        // bundled assets through MetadataLoadTask. The callback clears the pending
                        // state and shows dialog 2 with artist, album and year, using empty
                        // strings when no metadata came back.
                        pendingTrack = audioItem;

                        MetadataCallback listener = new MetadataCallback() {
                            public void onMetadata(TrackMetadata metadata) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                                trackTitle = audioItem.title;
                                trackArtist = metadata != null ? metadata.artist : "";
                                trackAlbum = metadata != null ? metadata.album : "";
                                trackYear = metadata != null ? metadata.year : "";
                                trackShoutcast = "";
                                trackDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        if (!audioItem.isAsset()) {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(listener);
                            trackInfoTask = metadataLoadTask;
                            try {
                                String trackFile = audioItem.uri;
                                // Asset paths are relative to the playlist's folder when one is
                                // set; for example folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackFile = folder + "/" + trackFile;
                                }
                                metadataLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, dialog 2 is still shown, posted
                                // to the main thread, with only the title and description.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackTitle = audioItem.title;
                                            trackAlbum = "";
                                            trackArtist = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Creates the managed dialogs by id. Dialog 2 wraps the inflated track-info view, and closing
     * it by OK or cancel clears showingTrackInfo so it is not restored after a restart. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling mid-fetch stops the task and clears pendingTrack, so a later
                        // restart does not resume the fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and references cleared before the superclass finishes
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Chooses the control colour: -1 takes the primary colour of the toolbar theme, any other
     * value is used as given. The dark variant is the theme's accent colour derived from it, or
     * the same colour without a theme. Play, pause and stop icons are tinted with SRC_IN and the
     * title and time texts recoloured.
     */
    private void applyToolbarColors(int colorNum) {
        if (colorNum == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            toolbarColor = colorNum;
        }

        toolbarColorDark = toolbarColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }

        // stop
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writing system settings needs a runtime grant from API 23; earlier versions allow it without
     * asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. External
     * storage must be mounted read-write, live streams are refused, and a ringtone is refused on a
     * device without telephony; each refusal shows a toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(ringtoneType);
                        String errorStr = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET
                        // and ERROR broadcasts.
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes title, time and buttons only when the service holds this activity's list. The
     * title is fetched only when trackTitleView is null, which onStop and playTrack arrange.
     */
    private void refreshPlaybackState() {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int curPos = audioService.getPosition();
            // A position of -1 means unknown and shows "0:00".
            String timeText = curPos != -1 ? TimeFormatter.format(curPos) : "0:00";
            setTimeText(timeText);
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps a single pending progressUpdater, so repeated
                // refreshes do not speed up the ticks.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        boolean isPlaying = audioService.isPlaying();
        updatePlayButtons(isPlaying);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is not found, so the text can still be saved
        // and restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String ringtoneTypeName(int type) {
        String typeName;

        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void showRefreshAction() {
        // With the menu item present the action view is expanded now and the request cleared;
        // otherwise refreshInProgress remembers it for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the action view if it exists and drops any remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    //
    // *** BlinkTimer ***
    //

    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time view according to progressVisible, then flips it;
            // blinking starts on Paused and stops on Playing, Preparing, Stopped and in onStop.
            if (timeCurrentView != null) {
                int visibility;
                TextView textView;
                if (progressVisible) {
                    textView = timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    textView = timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                progressVisible = !progressVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The service is read into a local once; with no service the updater stops without
            // rescheduling.
            AudioService bs = audioService;
            if (bs == null) {
                return;
            }

            // When a seek bar is known it gets the position as well and carries the next tick;
            // otherwise the tick is posted on the time view. Either way it reschedules one second
            // later only while the service is playing.
            if (seekBar != null) {
                int position = bs.getPosition();
                if (position != -1) {
                    String timeStr = TimeFormatter.format(position);
                    seekBar.setProgress(position);
                    setTimeText(timeStr);
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (bs.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

                return;
            }

            int position = bs.getPosition();
            if (position != -1) {
                String timeStr = TimeFormatter.format(position);
                setTimeText(timeStr);
            } else {
                setTimeText("0:00");
            }

            if (bs.isPlaying()) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    //
    // *** BroadcastReceiver Classes ***
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone results are received, and neither branch takes any action.
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All playback broadcasts are ignored while the service holds a different playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateString);
                switch (currentState) {
                    // Playing refreshes everything and stops the pause blink, leaving the time
                    // visible.
                    case Playing: {
                        refreshPlaybackState();
                        updatePlayButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Preparing shows the new title at once, shows the pause button, and resets
                    // progress to zero until a position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        updatePlayButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                    break;
                    // Stopped resets progress and buttons, and blanks the title unless it already
                    // shows the no_track text; the seek bar is looked up here if still unknown.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }

                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; it goes to the seek bar if one is
                // known and to the time text in both branches.
                if (seekBar != null) {
                    int curPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPosition);
                    String time = TimeFormatter.format(curPosition);
                    setTimeText(time);
                } else {
                    int curPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(curPosition);
                    setTimeText(time);
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty text while the service
                // is stopped and something other than no_track is showing blanks the title
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // playlistsMatch is computed before playlist is replaced, so it compares the
                // service's list with the old activity list; it is also true when the service has
                // no list. It can only be true when audioService is set.
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    playlistsMatch = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = defaultShuffleMode();

                Playlist albumList = Radio68992_PlaylistManager.getCurrentPlaylist();
                if (albumList != null) {
                    // The loaded list replaces the activity's, with repeat off and the stored
                    // shuffle mode, is reconciled with the service, attached to the adapter and
                    // saved again.
                    playlist = albumList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    setupTrackList();
                    savePlaylist();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Afterwards the display is refreshed and the blink resumes if the service is
                    // paused on this list.
                    refreshPlaybackState();

                    if (audioService != null) {
                        boolean isPlaylist = isPlaylistPlaying();
                        if (isPlaylist) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list but without savePlaylist, since the expand
                // request asked for saving afterwards; the spinner is hidden whether or not a list
                // came back.
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    playlistsMatch = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = defaultShuffleMode();

                Playlist albumList = Radio68992_PlaylistManager.getCurrentPlaylist();
                if (albumList != null) {
                    playlist = albumList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    setupTrackList();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68992.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expanding error
                // changes the display, by hiding the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                        }
                        break;
                        case ERROR_LOADING: {
                        }
                        break;
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for every playlist item with the files on storage and
     * with what the audio service is playing, off the main thread; onPostExecute redraws the rows
     * when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio68992 owner;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Boolean itemsChanged;
            boolean isSelected;
            CacheItem cacheItem;

            itemsChanged = false;

            // The playlist and audio service are read once; the cache service is read through
            // owner at each use.
            Playlist list = owner.playlist;
            AudioService currentService = owner.audioService;
            // Nothing is checked without a playlist or a bound cache service.
            if (list != null && owner.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still lets files be checked; with storage unreadable every
                // cached record is treated as missing.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean okToDownload = NetworkState.isDownloadAllowed();

                if (currentService != null) {
                    boolean isCurrentList = list.isSamePlaylist(currentService.getPlaylist());
                    AudioItem currentItem;

                    // When the service plays another list an empty item stands in, so no row
                    // counts as selected.
                    if (isCurrentList) {
                        currentItem = currentService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = list.size();
                    // The loop stops at the next item once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        isSelected = item.isSameAs(currentItem);
                        if (owner.audioCacheService.hasItem(uri)) {
                            cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean found = false;
                                // The file check is made only while storage is readable. Otherwise
                                // found stays false and the item is marked as not cached.
                                if (storageReadable) {
                                    found = owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                }

                                if (!found) {
                                    owner.audioCacheService.setItemCached(uri, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if (storageReadable) {
                                    found = owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                }
                                if (found) {
                                    owner.audioCacheService.setItemCached(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are handed to the cache service again when downloading
                            // is allowed and the item is a downloadable, non-live track.
                            if (okToDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record on an item that is not the
                                // service's current one is set to STOPPED.
                                if (!isCurrentList || !isSelected) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service state; a stopped service leaves its record unchanged.
                        if (isCurrentList && isSelected) {
                            if (currentService.isPlaying()) {
                                if (currentService.isStreaming()) {
                                    itemsChanged = true;
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    itemsChanged = true;
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (currentService.isPaused()) {
                                itemsChanged = true;
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; items whose record needs
                    // no update skip ahead via continue, and any other checked item marks a
                    // change.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (owner.audioCacheService.hasItem(uri)) {
                            cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean found = false;
                                if (storageReadable) {
                                    found = owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                }
                                if (!found) {
                                    owner.audioCacheService.setItemCached(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if (storageReadable) {
                                    found = owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                }
                                if (found) {
                                    owner.audioCacheService.setItemCached(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            itemsChanged = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            // The result is boxed for onPostExecute.
            return new Boolean(itemsChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean itemsChanged = ((Boolean) result).booleanValue();
            // Skips the redraw after cancellation or when nothing changed.
            if (!isCancelled() && itemsChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
