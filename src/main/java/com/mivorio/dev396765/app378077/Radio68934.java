package com.mivorio.dev396765.app378077;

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
 * The activity passes itself to AudioListAdapter as click and context-menu listener, so row taps
 * reach onTrackClick and row long-presses reach onCreateTrackMenu, and it also handles the control
 * buttons' clicks.
 */
public class Radio68934 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Its adapter is an AudioListAdapter installed by refreshTrackList; several methods cast
     * getAdapter() to that type or call notifyDataSetChanged so rows redraw their playing and
     * cache state.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The playlist this screen shows; it is replaced when the manager broadcasts a loaded or
     * expanded playlist, and when the service connects holding a playlist that isSamePlaylist
     * reports as equal, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; it is saved in instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Refresh menu item whose action view is expanded as a progress spinner; it stays null until
     * onCreateOptionsMenu runs or when the refresh item is removed.
     */
    private MenuItem refreshItem;

    /**
     * Reconciles cache entries with files on storage; started each time the cache service connects
     * and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from the moment bindService is called until onStop, so onStart does not bind a second
     * time while the first connection is still pending.
     */
    private boolean serviceStarting = false;
    private AudioService audioService;
    private boolean serviceBound = false;

    private AudioCacheService cacheService;
    /**
     * Holds the return of bindService from onStart, so it can be true before onServiceConnected
     * has set cacheService.
     */
    private boolean cacheBound;

    /**
     * These three flags gate both the context menu entry and the handling of the matching menu
     * group, so a sound type is offered and accepted only while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * -1 means no sound request is waiting; otherwise 1, 2 or 3 for ringtone, notification or
     * alarm, kept while the permission dialogs and the settings screen are open.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting for permission; -1 when nothing waits.
     */
    private int pendingPermissionTrack = -1;

    private boolean shareEnabled = true;

    /**
     * Whether the track list comes from the playlist manager rather than straight from resources;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private TrackInfoTask playlistTask;
    /**
     * The metadata task that is running for the track info dialog; cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask2 infoTask;
    /**
     * Track whose info is being fetched; it is saved as a parcelable so a recreated activity
     * treats track info as still pending.
     */
    AudioItem pendingItem;
    /**
     * These six strings are what the track info dialog (id 2) displays; they are filled by the
     * metadata callbacks or fillTrackInfo and saved in instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be open; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose info request failed with an HTTP or bad-HTML error;
     * isNewBadHtml compares against it so that stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcast;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once it has been played.
     */
    private int autoPlayTrack = -1;

    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are present; every
     * path that plays clears it.
     */
    private boolean playFirstOnConnect;
    /**
     * Starting ARGB colors for the control icons and texts, replaced by applyThemeColor from the
     * toolbar swatch or the toolbar theme.
     */
    private int textColor = 0xdfffffff;
    private int dimmedColor = 0xdfffffff;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Decides whether the share menu item is pinned to the action bar or removed from the menu.
     */
    private boolean showShareAction = true;

    private void reloadPlaylist() {
        // Reload playlist
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68934_PlaylistManager.class);
        // A fresh playlist descriptor is stored through the static setter before the EXPAND intent
        // goes out; the receiver later reads the expanded result back through getCurrentPlaylist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68934/radio_playlist_378077_396765_68934";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference, while repeat starts OFF, matching what the
        // receivers apply after a load or expand.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id the resource-built playlist in onCreate
        // gets, so both ways of building produce the same id.
        builder.id = getClass().getName();

        Radio68934_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives resource ids rather than the arrays themselves: files, titles,
        // descriptions and track types, plus the JSON file name to write.
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68934_track_files);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68934_track_titles);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68934_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68934_track_types);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68934_playlist.json");
        // Asks the manager to save the expanded playlist itself, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show spinning refresh indicator
        updateRefreshAction();
    }

    /**
     * Installs the adapter on the first call and only swaps its playlist afterwards, scrolls back
     * to the row saved by savePlaybackState, then starts auto-play if the service is bound.
     * Because && binds tighter than ||, a track is played when the service is stopped, or when it
     * is paused on another playlist; a track paused on this playlist keeps its place. Example:
     * autoPlayTrack 2 with the service stopped plays track 2 and resets autoPlayTrack to -1.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        // The adapter is created once with this activity as both listeners and the radio row
        // layout; later calls hand the new playlist to the same adapter.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68934));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row written in savePlaybackState; 0 scrolls to
            // the top on first launch.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With no service yet, auto-play is left for onServiceConnected, which checks
        // autoPlayTrack and playFirstOnConnect itself.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Keep a paused track of this playlist where it is
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returning here leaves playFirstOnConnect as it is; the flag is cleared only
                // after an attempt to play.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            playFirstOnConnect = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored, so only real rows start playback.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68934");
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, keyed by its own fixed name
     * rather than by this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode when there is one, otherwise the mode of this playlist, then
     * the service's, and SEQUENTIAL last. valueOf throws IllegalArgumentException if the stored
     * text is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's current playlist, which may
     * be the same object or another playlist, then persists it so getPlaylistMode returns it on
     * later builds.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a playlist built right after this call already
                // reads the new mode.
                editor.commit();
            }
        }

        // Menu-driven callers pass null and get no toast; the shuffle button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first so a track that is playing follows the new mode, then the local
     * playlist and the preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The time view is looked up lazily because onStop does not keep it and the controls are
     * inflated from a stub in onCreate.
     */
    private void setCurrentTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Keeps audioService and serviceBound in step with the bound AudioService and reconciles the
     * two playlists once it connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so later code can
            // still call it while serviceBound is false.
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, whose get() result is cast to
            // AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A track paused on this playlist makes the time text blink, matching what
            // AudioServiceReceiver does for a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSamePlaylist matches,
                // this screen adopts the service's object so the current index and state come from
                // it; a different playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Switch to playlist in service
                        playlist = servicePlaylist;
                        // Every path that hands work to the service sets playerType to 3 and turns
                        // off the service's auto-play first.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced by this one, so the play
                    // and next/previous controls have something to act on.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play track takes priority over playFirstOnConnect, and both are
                // cleared so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }
                if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }
    };

    /**
     * Once the cache service connects, it is pointed at its cache files and a CacheSyncTask is
     * started to reconcile cache entries with files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping playlistTask on disconnect leaves nothing pointing at the service that went
            // away.
            playlistTask = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio68934_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this activity reference rather
            // than through copies.
            cacheTask.activity = Radio68934.this;
            cacheTask.execute();
        }
    };

    /**
     * statusText is updated even when the view cannot be found, so saved instance state still
     * carries the text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws, so callers pass
     * only RINGTONE, NOTIFICATION or ALARM.
     */
    private String soundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameId);
    }

    /**
     * Sets the current index first so the playlist handed to the service already points at the
     * chosen track, then sends the service's play action with TRACK_INDEX. Nothing happens when
     * the adapter has no item at the position or the service reference is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi fetch the now-playing text again, because
            // it sets the title only while titleView is null.
            titleView = null;
            // The reference may survive a disconnect, so the service is re-bound here and the UI
            // update is left to onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream, and for ringtones that the device has a
     * phone; each failure shows a long toast. If all pass, SetRingtoneService receives the item,
     * the playlist folder and the sound type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On a device whose TelephonyManager reports PHONE_TYPE_NONE only ringtones
                    // are refused; notification and alarm sounds continue.
                    if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing unless the service holds this playlist; otherwise it writes the title when
     * titleView is unset, the current time, and the play/pause visibility, and starts the
     * one-second progress loop while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Set track name
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set current playback time
                int currentTime = audioService.getPosition();
                // A position of -1 from the service is shown as 0:00; any other value is formatted
                // by TimeFormatter.
                setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                // Update every second if playing
                if (audioService.isPlaying() && timeView != null) {
                    // Removing the pending runnable before posting keeps a single update chain
                    // running when this method is called repeatedly.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Set play/pause visibility
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter and asks it to write
     * Radio68934_playlist.json; the answer arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.action.SAVE", null, this, Radio68934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68934_playlist.json");

        Radio68934_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Created on the thread that constructs the activity, so the runnables posted by the metadata
     * callbacks run their dialog changes on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the description in the track info dialog, saved in onSaveInstanceState and
     * restored when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * The group id names the action and the item id carries the track position, which
     * onContextItemSelected reads back through getItemId. Group 6 opens track info, 1 to 3 set
     * ringtone, notification and alarm sounds, and 4 shares.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Positions outside the playlist produce an empty menu with no header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both its flag and a phone, the same condition setAsSound enforces later.
        if (ringtoneEnabled && isPhoneAvailable()) {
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

    /**
     * Shows the service's position in the seek bar and time text and re-posts itself every 1000 ms
     * for as long as the service reports playing. The chain runs on the seek bar when there is one
     * and on the time view otherwise; onStop removes it from both.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // -1 means the service has no position, which is shown as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // Update every second if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    // Update every second if playing
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play hands this playlist to the service and starts the current index, or 0 without a
     * playlist; pause and stop just send the service's actions.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68934");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist it moves the track itself; otherwise only the
            // local cursor moves and the list redraws so the highlighted row follows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
            // getPlaylistMode rather than from the playlist.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // a null mode counts as OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id is the track position set in onCreateTrackMenu and the group id picks the
     * action; handled groups return true and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // Items added without a position reach the superclass untouched.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and shows progress dialog 3; onPrepareDialog(3) starts the metadata
            // fetch and later replaces it with dialog 2.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // For each sound type the write-settings permission is checked first;
            // applySoundWithPermission then handles the storage permission and the actual change.
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    applySoundWithPermission(1, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
                break;
            case 2:
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    applySoundWithPermission(2, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
                break;
            case 3:
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    applySoundWithPermission(3, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
                break;
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        // An item with neither title nor URI yields empty text, so the share falls
                        // back to naming the app.
                        String message = buildListeningText(trackItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Downloads the item to the cache and plays it afterwards: a PendingIntent for the
            // service's PLAY action carries the index, player type, playlist id, manager prefix,
            // title, and a nested PendingIntent that loads the saved playlist file. Live streams
            // and items that are not downloadable are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator, because Android
                        // treats PendingIntents with equal intents and equal request codes as the
                        // same one.
                        int requestCode = IdGenerator.next();
                        // Add to cache and auto-play
                        Playlist currentPlaylist = playlist;

                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68934_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                        }
                        Intent playlistIntent = Radio68934_PlaylistManager.createLoadIntent(this, "Radio68934_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true and the play
                        // PendingIntent attached.
                        if (cacheService != null) {
                            cacheService.download(cacheItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio68934");
                    }
                }
                break;
            }
            // Queues a download with no play step; the intent fallback sets AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(cacheItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }
            // Both groups just play the chosen track, as a row tap does.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio68934");
                break;
            // Pauses only when the chosen row is the current track of the playlist the service
            // holds; otherwise the item does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Same guard as pause, sending the stop action instead.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // For the track the service is on, the player is released and the saved cache progress
            // reset to 0; for any other track only the progress is reset, and only with a bound
            // cache service. The list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(cacheItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier releases are treated as already
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, a device without
     * a telephony radio, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * The request code is 1, 2 or 3, the same as the menu group, and maps to ringtone,
     * notification or alarm. It doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back. The item index is stored in
     * pendingPermissionTrack and is read from there after the permission round trip.
     */
    private void applySoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = itemIndex;
        // Storage access is checked after write-settings; without it the request code goes into a
        // runtime permission request and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, a dialog explains first, and only its OK button
            // sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is read when OK is pressed, so a value cleared
                                // in the meantime would reach the request as -1.
                                ActivityCompat.requestPermissions(Radio68934.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // Without a rationale the system prompt appears at once.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // With the permission already granted the sound is set immediately and the pending
            // request cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 match the sound types, and the track comes from pendingPermissionTrack
     * stored before the prompt. The pending fields are cleared after any answer, so a denial drops
     * the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array, as when the prompt is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen; the request
     * continues in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names the package literally, so the settings screen
                        // opens for that package.
                        Uri uri = Uri.parse("package:com.mivorio.dev396765.app378077");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one listener that tells them apart by the which value, and the cancel
     * listener covers dismissal by back press or outside touch, so every way out clears or
     * continues the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not read; canWriteSettings is checked again
        // instead, and on success the request continues to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A request cleared while the settings screen was open is not resumed.
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingPermissionTrack);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the shared text. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)".
     * URL items then get a space and their URI appended. An untitled item uses its URI, and an
     * item with neither gives an empty text.
     */
    private String buildListeningText(AudioItem trackItem) {
        String arg = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album only gives "Song (Album)", album and year give "Song (Album, 1999)", and
                // with all three missing the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items append their URI after a space, so "Song" with URI u becomes "Song
                // u".
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                arg = title;
            }
            else {
                String filename = trackItem.uri;
                if (filename != null && filename.length() > 0) {
                    arg = trackItem.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format; an empty one is returned as is
        // so callers can substitute the app name.
        return arg.length() > 0 ? getString(R.string.listening_to, arg) : "";
    }

    /**
     * Empty or null messages are ignored; the single Toast is created once and its text replaced
     * before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again when needed because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The time view is made visible after stopping because the blink may have left it invisible.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED broadcasts make the manager's playlist the current one; NOT_LOADED
     * starts an expand from resources, PLAYLIST_SAVED changes nothing, and ERROR can hide the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // wasPlaying is true when the service has no playlist or isSamePlaylist reports
                // its playlist as this one; only then is the new playlist handed to the service.
                boolean wasPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = true;
                }

                // Playlist loaded from file
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat comes from getRepeatMode and shuffle from the saved preference, replacing
                // whatever modes the loaded playlist held.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio68934_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's track is selected in the new playlist before the list is
                    // drawn, so the right row is highlighted.
                    syncPlaylistUi(playlist);
                    refreshTrackList();
                    // The playlist, now carrying the modes just applied, is written back to the
                    // same JSON file.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A track already paused on this playlist makes the time text blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                reloadPlaylist();
            }
            else if ("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is handled like a loaded one but not saved here, since the
                // EXPAND request asked the manager to save it; the spinner is hidden even when no
                // playlist came back.
                boolean wasPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = true;
                }

                // New playlist has been expanded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio68934_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistUi(playlist);
                    refreshTrackList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Remove spinning refresh indicator
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the
                // UI, by stopping the refresh spinner that reloadPlaylist started. An unknown name
                // makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Remove spinning refresh indicator
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so a player busy with
     * another screen's playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and clears the time; Stopped resets progress
                // and blanks the title unless it shows no_track; Playing refreshes everything;
                // Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so rows can show the new playing
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing; the time text updates with or without
                // a seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track; a real text is blanked while the
                // service is stopped and the title already holds something other than no_track.
                // Example: "Song" arriving after a stop with title "Song" gives "".
                String trackTitle = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                else {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
            }
            else if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // ERROR shows the service's message in the title area; TRACK_CHANGED is in the
                // filter but matches no branch here.
                String msg = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * The play button shows unless the service is playing this playlist, and the pause button
     * shows in exactly the opposite case; the buttons are found lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Despite the name, it checks only that the service holds a playlist isSamePlaylist matches,
     * not that audio is playing, so a paused or stopped service also passes.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * False without a cache service or with an empty path; otherwise the service maps the name to
     * a cache path and the file's existence decides.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Runs on a background thread over every playlist item the cache knows: cached flags are
     * checked against files on storage, queued items are queued again when downloads are allowed,
     * stale PLAYING or STREAMING states become STOPPED, and the item the service is on gets
     * STREAMING, PLAYING or PAUSED. Without a service only the file check runs. The result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68934 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService currentService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts, because the task only checks whether cached
                // files exist.
                boolean allowCache = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When the service is on another playlist a placeholder item stands in, and
                    // the status step below also requires playingCurrentPlaylist.
                    AudioItem playingItem = playingCurrentPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // isCancelled in the loop condition lets the cancel(true) in onStop end the
                    // scan between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked cached whose file is gone, or storage that is
                                // not mounted, is unmarked.
                                if (cacheItem.cached) {
                                    boolean isCached = allowCache && activity.isCachedFile(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = allowCache && activity.isCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the download queue again when
                                // downloads are allowed, skipping live streams and items that are
                                // not downloadable.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isPlayingItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its state from the service; a
                            // service neither playing nor paused leaves the entry unchanged.
                            if (playingCurrentPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, cached entries whose file is present are skipped, and
                    // only DOWNLOADED entries are reconciled among the uncached ones.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCached = allowCache && activity.isCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean isCached = allowCache && activity.isCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so redrawing the list from here is allowed; a cancelled
            // task or an unchanged cache leaves the list alone.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Lower-cases the type name and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same contentAdLayout container used in onCreate.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68934_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the fixed key "material".
        return parentLookup.isReachable(this, "material");
    }

    /**
     * -1 until onCreate resolves the app name resource; the share fallback text uses it.
     */
    int appNameResId = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextRgb) {
        // -1 means no toolbar color was found, and the control bar keeps its color; the text color
        // is applied either way.
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyTextRgb);
    }

    private int toolbarColor;

    /**
     * A bodyTextRgb of -1 falls back to the primary color of the toolbar theme, and textColor is
     * left as it was when that theme attribute resolves to 0. dimmedColor takes the theme's
     * accent, defaulting to textColor. The play, pause and stop icons are tinted with SRC_IN, and
     * the title and time texts recolored.
     */
    private void applyThemeColor(int bodyTextRgb) {
        if (bodyTextRgb == -1) {
            // Was unable to get color
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                bodyTextRgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
                textColor = bodyTextRgb;
            }
        }
        else {
            textColor = bodyTextRgb;
        }

        dimmedColor = textColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            dimmedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), textColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist: while the
     * manager is busy no second request is made, an expandable playlist is loaded from its JSON
     * file, and any other playlist is built straight from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68934_activity_title);

        ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of taking
            // the stub's inflated id.
            audioControlsStub.setInflatedId(View.NO_ID);
            View audioControlsView = audioControlsStub.inflate();
            if (audioControlsView == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // A pending track info request counts as track info in progress, so the load below uses
        // max age 0 instead of a day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A new screen does not start the first track by itself; only the AutoPlayTrack extra
        // starts playback.
        playFirstOnConnect = false;

        if (!Radio68934_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68934_track_types, R.array.Radio68934_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86400000 milliseconds, 24 hours, unless track info is showing or
                // pending; the manager answers with LOADED or NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68934/radio_playlist_378077_396765_68934";
                // fromResources reads the four parallel arrays of files, titles, descriptions and
                // types into the builder.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68934_track_files, R.array.Radio68934_track_titles, R.array.Radio68934_track_descriptions, R.array.Radio68934_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is still working there is no saved flag, so
                // expandability is computed here.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68934_track_types, R.array.Radio68934_track_files);
            }
            // An expand already in progress shows the spinner again, so the user sees it is still
            // running.
            if (Radio68934_PlaylistManager.isExpanding(this)) {
                // Show spinning refresh indicator
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, so the rotation is recorded only when a display
        // exists.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // With -1 the colors come from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColor(-1);
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists; otherwise
     * startProgressWhenReady stays set so onCreateOptionsMenu can start it later.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears the deferred request, so a menu rebuilt later does not spin
     * again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the incoming playlist to the service after copying over the service's state. If the
     * service's playlist does not match the field playlist, which callers have already set to the
     * incoming one, and is not the same playlist either, the method returns without touching the
     * service; when the contents differ but the playlist is the same, the service's track is
     * selected in the incoming list.
     */
    private void syncPlaylistUi(Playlist incomingPlaylist) {
        if (audioService != null && incomingPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(incomingPlaylist)) {
                        return;
                    }
                    // Select the track the service is playing
                    int uiTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the one being
                    // played; otherwise the item is searched in the incoming list by item, then by
                    // URI. Example: the service is on index 4 but its current item sits at 2 in
                    // the new list, so index 2 is selected.
                    if (uiTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(uiTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            uiTrack = incomingPlaylist.indexOf(serviceItem);
                            if (uiTrack == -1) {
                                uiTrack = incomingPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            uiTrack = -1;
                        }
                    }
                    // An index the search could not find (-1) leaves the incoming playlist's
                    // current index unchanged.
                    if (incomingPlaylist.isValidIndex(uiTrack)) {
                        incomingPlaylist.setCurrentIndex(uiTrack);
                    }
                }
                // Copies the service's playback state so the list and savePlaybackState report
                // what the player is doing.
                incomingPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(incomingPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load Radio68934_playlist.json, passing the maximum age in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.action.LOAD", null, this, Radio68934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68934_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed from the menu when
        // sharing is turned off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner request made before the
        // menu existed is replayed here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each case sets handled, and anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before reloading, so refreshTrackList can return to
                // the same row after the expand.
                savePlaybackState();

                reloadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68934");
                // Logs the refresh twice, once with this screen's label and once with a null
                // label.
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Get track title
                    String title = audioService.getNowPlayingText();
                    // The service's now-playing text is used unless it is empty or the no_track
                    // placeholder; remote items also get their URI, even when the service holds
                    // another playlist.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's current item is described by
                    // buildListeningText.
                    message = buildListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // handled stays false after the shuffle mode is set, so the superclass also
                // receives this item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            return result;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position current for the next refreshTrackList.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills its title and then, for artist, album, year, stream stats and
        // description, shows the heading, divider line and text together or hides all three when
        // the value is empty.
        if (id == 2) {
            // Fill in the track info fields
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackTitle;
                    // An empty title is replaced by the track_has_no_title text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Set or hide artist field
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set or hide album field
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set or hide year field
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set or hide Shoutcast stats field
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set or hide description field
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out, when
                            // the description's height lets scrollTo reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem: live streams use StreamInfoTask, assets
            // use MetadataLoadTask on an asset descriptor, and anything else uses RemoteInfoTask.
            // Each success ends in dialog 2.
            final AudioItem obj = pendingItem;
            if (obj != null) {
                if (obj.type.isLiveStream()) {
                    // A stream whose URL failed last time is not fetched again; its dialog opens
                    // at once with the empty stream info.
                    if (isNewBadHtml(obj.uri)) {
                        pendingItem = obj;
                        StreamInfoTask.LoadListener streamInfoCallback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata2 trackMetadata) {
                                showTrackInfo(obj, trackMetadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only HTTP and bad-HTML errors record the URL, so other failures
                                // allow a new attempt.
                                if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{obj.uri});
                    }
                    else {
                        showTrackInfo(obj, TrackMetadata2.getEmptyStreamInfo());
                    }
                    return;
                }

                pendingItem = obj;
                // The shared callback closes dialog 3, copies the item's title and description
                // plus artist, album and year from the metadata, blank when there is none, and
                // opens dialog 2 scrolled to the top.
                MetadataCallback infoCallback = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackTitle = obj.title;
                        trackArtist = metadata != null ? metadata.artist : "";
                        trackAlbum = metadata != null ? metadata.album : "";
                        trackYear = metadata != null ? metadata.year : "";
                        trackShoutcast = "";
                        trackDescription = obj.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                    }
                };
                if (obj.isAsset()) {
                    MetadataLoadTask metadataTask = new MetadataLoadTask(infoCallback);
                    infoTask = metadataTask;

                    try {
                        String filename = obj.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder "music" with
                        // URI "a.mp3" opens "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        // When the asset cannot be opened, the info dialog is still shown, filled
                        // from the item alone through fillTrackInfo with no metadata.
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(obj, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{obj.uri});
                return;
            }

            // Without a pending item the progress dialog is removed again in a posted step.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Clears the task state at once, then, on the handler's looper, closes the progress dialog,
     * fills the fields and opens dialog 2 with the description scrolled to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    // Now manually show the track info dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Stream metadata other than the shared empty instance, compared by identity, adds the song
     * title to the item title and builds five stat lines: online status, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are cleared because streams do
     * not supply them here.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        String metadataString;
        if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {
            String newline = System.getProperty("line.separator");
            // Title "Station" with song "Tune" becomes "Station", two line separators, then
            // "Tune"; with no song title it stays "Station".
            trackTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + newline + newline + metadata.getSongTitle() : audioItem.title;

            metadataString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackTitle = audioItem.title;
            metadataString = "";
        }
        trackShoutcast = metadataString;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * False for a null URL, so a stream without a URI shows its empty info instead of being
     * fetched.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed: an EXPANDED status starts a new expand, SAVED
        // reloads the file with a 24-hour max age, and other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdHelper.reset();

            // Find out if need to expand or restore saved version
            PlaylistStatus status = Radio68934_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on each start, so a change made elsewhere applies
        // when the screen returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to AudioService
        if (!serviceBound && !serviceStarting) {
            // serviceStarting is set before binding so a repeated onStart does not bind again
            // while the connection is pending.
            serviceStarting = true;

            Intent audioServiceIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the bindService result, so a failed bind is tried again on the next
        // start.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for service-related broadcasts
        if (audioReceiver == null) {
            // Each receiver is registered only when its field is null; onStop nulls them after
            // unregistering, so every start registers each receiver once.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so these receivers match only broadcasts
            // whose categories the filter accepts.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listen for SetRingtoneService-related broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for Radio68934_PlaylistManager-related broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68934.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update playback state
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here are the ones onCreate reads back, and the pending item is stored only
        // when a fetch is under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown and its view exists;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Replaced in onStart by the player type stored in preferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns OFF regardless of any saved preference; the receivers apply it to each playlist they
     * receive.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way before the superclass supplies the
        // retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so the file it is writing is not
        // overwritten by a stale copy.
        if (playlistExpandable && !Radio68934_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or still binding, since a bind request needs a matching unbind even
        // before its connection arrives.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // The progress loop may be posted on either view, so both are cleared.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        // These views are looked up again after the next start; clearing titleView also makes
        // updatePlaybackUi write the title afresh.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a stopped screen does not restart the spinner.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A metadata fetch still running is cancelled so its callback does not open dialogs for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // audioService is dropped only here; onStop unbinds but leaves the reference in place.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Visibility the time view gets on the next blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick toggles the time view between visible and invisible; stopBlinking makes it visible
     * again afterwards.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so saved state stops reporting the
                // dialog as open.
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
                // creates a fresh one; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
}
