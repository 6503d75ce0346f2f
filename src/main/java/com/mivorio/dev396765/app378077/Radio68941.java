/*
 * Shows a list of radio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService keeps per-track download and playback records. The playlist comes either
 * straight from resource arrays or from Radio68941_PlaylistManager. The activity reaches the
 * manager by starting it with LOAD, EXPAND and SAVE intents, and the manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist field, a refreshed adapter and
 * a playlist handed to the service. onStart binds both services and registers the receivers, and
 * onStop undoes every binding and registration. Service broadcasts drive the play and pause
 * buttons, title, time text and blink ticker. Context menu groups carry a track index in the item
 * id and lead to ringtone setting behind two permission steps, sharing, cache actions and a track
 * info dialog filled by background tasks.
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
 * The activity serves as its own button listener and as the adapter's track click and track menu
 * listener, so every user action comes back into the methods below. Its fields are shared between
 * lifecycle callbacks, service connections, broadcast receivers and the cache task. The playlist
 * field can be swapped for the service's own instance when both describe the same playlist.
 */
public class Radio68941 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * The trackInfo fields hold the text shown in the track info dialog. showTrackInfo or
     * TrackInfoReceiver fills them, onPrepareDialog reads them, and they pass through the instance
     * state so an open dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null while the track info fetch for this item is running. It is saved as
     * "GettingTrackInfo", and onCreate then treats it as a fetch in progress. Finishing, failing
     * or cancelling the fetch sets it back to null.
     */
    AudioItem currentItem;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask2 currentInfoTask;
    /**
     * Uri of the last stream whose info fetch ended with an HTTP or bad-HTML error. Only one uri
     * is remembered at a time. It is volatile so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * -1 until onCreate resolves it. The share fallbacks use it to fetch the app name.
     */
    int appNameResId = -1;

    private static boolean autoSaveEnabled = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable uses
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The last text passed to setTitleText. It is kept even when the title view is missing, is
     * saved in the instance state, and is compared with the no_track string to decide whether a
     * stop clears the title.
     */
    private String statusText;
    /**
     * True when the track arrays need expanding by the playlist manager. It chooses the load path
     * in onCreate, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once both the playlist and the service are available.
     * onServiceConnected or updateTrackList clears it after one use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * -1 means no permission request is pending. pendingPermissionTrack holds the track index passed
     * along with the request; both fields are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then starts the progress once it finds the item.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is saved across
     * recreation.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    /**
     * Read again from preferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private SeekBar seekBar;
    private TextView titleView;
    private TrackInfoTask metadataTask;
    /**
     * One Toast is kept so that quick repeated mode changes replace the text of the shown toast
     * instead of queuing new ones.
     */
    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Colour with alpha 0xdf used to tint the controls until applyToolbarColors replaces it with a
     * theme or swatch colour.
     */
    private int activeColor = 0xdfffffff;
    private int activeToolbarColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding becomes true as soon as
     * bindService is called. Together they keep onStart and playTrack from binding twice, and
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Set to true before bindService is called in onStart, so a second onStart does not bind again
     * while the connection is still pending.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * A handler refuses an action whose flag is off, even if it receives the id.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the blink. Each tick shows or hides the time and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so posted runnables run on the thread that created it. The
     * track info callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until the display is read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once
     * by whichever comes first, onServiceConnected or updateTrackList, with both the playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;

    // toggles the time display while blinking
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        // Each tick shows the time if the flag is set and hides it otherwise, then inverts the
        // flag. For example, from false the first tick hides the time and sets true, and the next
        // tick shows it again, so the time flashes at the ticker's rate.
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and shows it on the seek bar and as formatted time.
     * It posts itself again only while the service reports playing, so the loop ends by itself on
     * pause or stop. updatePlaybackUi starts it, and onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the time shows 0:00 instead of a
                // formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Connection to the audio service. On connect it settles which playlist object the service and
     * activity share, refreshes the UI and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder only holds a reference to the service, and the null checks below allow
            // for get() returning null.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Refreshed first so title, time and buttons match the service before the playlist
            // hand-over below.
            updatePlaybackUi();
            // A paused service keeps the time shown steadily. The blink ticker runs for the
            // preparing, playing and stopped states and is stopped only here and on Paused
            // broadcasts.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTicker != null)
                    blinkTicker.stop();
                if (timeView != null)
                    timeView.setVisibility(View.VISIBLE);
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist takes the activity's list without auto-play. If the
                // service already holds the same playlist, the activity adopts the service's
                // instance so both share its current index and state, and the adapter is pointed
                // at it. A service playing some other list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A specific auto-play track wins over the generic pending flag. Both are cleared
                // so a later reconnect does not start playback again.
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
        public void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared here; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The cache service is given its cache file names, then asked to load the saved
            // records. A CacheSyncTask then checks those records against storage and the audio
            // service. onStop cancels that task.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68941_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio68941.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            metadataTask = null;
        }
    };

    /**
     * The playlist goes to the manager through the static setter, and the intent carries only the
     * file name. That is why the setter is called before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.action.SAVE", null, this, Radio68941_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68941_playlist.json");
        Radio68941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, since
     * they may be separate objects. It then stores the mode under PLAYLIST_MODE, which
     * getShuffleMode reads first from then on. The toast appears only for non-empty feedback, and
     * the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before any later
                // getShuffleMode call.
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * Same pattern as setPlaylistMode for repeat. The service is updated through its own setter,
     * the local playlist field is set, and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * requestCode 1, 2 and 3 select ringtone, notification and alarm. The second argument is the
     * playlist index of the track. Both are parked in the pending
     * fields first so the permission callbacks can finish the job later.
     */
    private void setWithStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = index;
        boolean alreadyGranted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Without the permission, the request is made either after a confirm dialog, when the
        // system says a rationale should be shown, or directly. In both cases the method returns,
        // and the result arrives later in onRequestPermissionsResult with the parked code and
        // index.
        if (!alreadyGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68941.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // Any button other than the positive one falls through to the negative
                            // case and clears the pending pair, as does cancelling the dialog.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dlg) {
                      pendingRequestCode = -1;
                      pendingPermissionTrack = -1;
                  }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // With the permission already granted the action runs at once. A code outside 1 to 3 does
        // nothing, but the pending pair is still cleared.
        switch (requestCode) {
        case 1:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Starts playback of one playlist index. It sets the local current index, hands the playlist
     * to the service with auto-play off, and sends the play action with the index. Nothing is sent
     * when the adapter has no item at that index or when the service is not connected, because the
     * service supplies the action name and class.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem newItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (newItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing titleView makes the next updatePlaybackUi write the service's now-playing
            // text, since that method only sets the title when the view reference is null.
            titleView = null;
            // An unbound service is bound so onServiceConnected refreshes the UI. A bound one is
            // refreshed right away.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and the service's playlist is
     * the same playlist. Most UI updates and the whole AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this activity's playlist. Views are looked up lazily because onStop does
     * not clear these references but onCreate may not have found them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The text is stored before the view is touched, so statusText stays right even when the title
     * view is missing.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone request is on a voice-capable device. The first
     * failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            int message = R.string.unable_to_set_no_external_storage;
            String typeName = getRingtoneTypeName(type);
            // getRingtoneTypeName throws for any type other than the three RingtoneManager types
            // passed by the callers in this class.
            String msg = getString(message, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            int message = R.string.error_no_playlist;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                int message = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                if (item.type.isLiveStream()) {
                    int message = R.string.unable_to_set_live_stream;
                    String typeName = getRingtoneTypeName(type);
                    String msg = getString(message, typeName);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only TYPE_RINGTONE is refused on devices without voice telephony; notification
                // and alarm sounds still go ahead.
                if (!hasVoiceTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    int message = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The stored preference wins. Without one, the mode comes from the local playlist, else the
     * service, else SEQUENTIAL. A stored name matching no constant makes Enum.valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. The list position and playback
     * state go into getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. An empty
     * playlist descriptor, with path, modes and the class name as id, goes through the static
     * setter first. SAVE_AFTER_EXPANDING makes the manager save the result, and the
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status ends the progress started here.
     */
    private void refreshPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68941_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68941/radio_playlist_378077_396765_68941";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id onCreate gives the resource-built playlist, so
        // both routes produce playlists with matching ids.
        builder.id = getClass().getName();
        Radio68941_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68941_track_files);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68941_track_titles);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68941_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68941_track_types);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68941_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshProgress();
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index. Nothing is saved when there is no layout manager.
     * updateTrackList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        int firstIndex = 0;
        if (layoutManager != null) {
            firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.action.LOAD", null, this, Radio68941_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68941_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved list position. When the service is connected it also runs any pending auto-play.
     */
    private void updateTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio68941));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = null;
            // The auto-play track starts only if the service is stopped, or is paused on a
            // different playlist, so playback of this list is never interrupted. For example, with
            // the service playing another list the track is skipped, but autoPlayTrack is still
            // reset to -1.
            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            // Cleared whenever playlist and service are both present, whether or not track 0 was
            // played.
            autoPlayPending = false;
        }
    }

    // keeps the service's current track when the service plays the new playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist it simply receives the new one. If its playlist differs
        // from the activity's playlist field and is not the same playlist as the new one, the
        // method returns and the service keeps what it plays. Otherwise the service's current
        // track is carried over into the new list, and its playback state is copied, before the
        // hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service list's current index is trusted only if it still points at the
                    // service's current item. Otherwise the item is looked up in the new list by
                    // identity, then by uri. For example, if index 4 holds item X but the service
                    // plays Y, and Y sits at 2 in the new list, the new list's current index
                    // becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //# listener handlers
    @Override
    public void onClick(View view) {
        // Dispatches by view id. Play hands the playlist to the service and starts the current
        // index, or 0 without a playlist. Pause and stop only send the service action. Prev and
        // next go to the service when it plays this playlist, and otherwise just move the local
        // current index and redraw the list. Shuffle and repeat cycle modes with a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68941");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                String feedback;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    feedback = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, feedback);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    feedback = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, feedback);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // a null repeat mode counts as OFF, so the first press then gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String feedback = null;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        feedback = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, feedback);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        feedback = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, feedback);
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        feedback = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, feedback);
                        break;

                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68941");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Builds the row menu. Each item's id is the playlist index and its group id selects the
        // action: 6 for track info (only when the item exists), 1 to 3 for ringtone, notification
        // and alarm sound, and 4 for share. onContextItemSelected decodes the same pair. The
        // ringtone entry also needs voice telephony.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasVoiceTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Radio";
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Radio68941_activity_title);
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles service broadcasts only while the service plays this activity's playlist, so events
     * from another list never change this screen. State changes set buttons, title, blink and
     * time, and then redraw the list. Position, now-playing text and error broadcasts update the
     * time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and the now-playing text, starts the blink
                    // and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && timeView != null) {
                            blinkTicker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and time, shows play and blinks the time. The title
                    // is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null && timeView != null) {
                            blinkTicker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    // Paused stops the blink and leaves the time steadily visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null)
                            blinkTicker.stop();
                        if (timeView != null)
                            timeView.setVisibility(View.VISIBLE);
                        break;

                    // Playing goes through updatePlaybackUi, which restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTicker != null && timeView != null) {
                            blinkTicker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // The list is redrawn after every state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is shown as blank, unless the title already reads no_track. For
                // example, after a stop that blanked the title, a late "Song" text keeps the title
                // empty.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                message = "";
                        }
                    }
                }
                setTitleText(message);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager broadcasts into activity state. LOADED and EXPANDED install the new
     * playlist, NOT_LOADED starts an expansion, and ERROR may end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list. A service with no playlist counts as the same, and
                // no service at all gives false.
                boolean sameList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    sameList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                // Every loaded playlist gets repeat OFF and the current shuffle mode, whatever the
                // saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio68941_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service first receives the list with its current track carried over.
                    // Then the adapter, the saved file and, when sameList holds, the service are
                    // updated again.
                    updateServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Same steady paused display as in onServiceConnected, since the new playlist
                    // may now match a paused service.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null)
                            blinkTicker.stop();
                        if (timeView != null)
                            timeView.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy the playlist is expanded from resources, and that
                // expansion's broadcast completes the load.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without saving, since the expansion was requested with
                // SAVE_AFTER_EXPANDING. The refresh progress stops even when no playlist came
                // back.
                boolean sameList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    sameList = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio68941_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateTrackList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            } else if ("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error stops the refresh progress. Load and save errors, other
                // statuses and a missing status are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusName != null ? PlaylistStatus.valueOf(statusName) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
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

    //# overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and recycler, and restores saved state. It then
        // decides how the playlist is obtained, loads the ad banner, records rotation and applies
        // theme colours.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68941_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout file, because ViewStub
            // only reassigns the id when an inflated id is set.
            controls.setInflatedId(View.NO_ID);
            View layout = controls.inflate();
            if (layout == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // setup recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource id as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingInfo = false;
        // Restores the track info dialog text, title, refresh flags and any info fetch that was
        // running. A restored currentItem marks a fetch to redo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (currentItem != null)
                gettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // set playlist, or setup to load before autoplay
        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play index from the launching intent is kept until a playlist and the
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading or expanding, the playlist source is decided now.
        // Otherwise the restored flags stand and only the expansion progress is shown while the
        // broadcast is awaited.
        if (!Radio68941_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68941_track_types,
                    R.array.Radio68941_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age 60 * 60 * 24 * 1000 is 86,400,000 ms, one day. It is replaced by
                // 0 when the track info dialog was showing or an info fetch was running.
                long maxAge = 60 * 60 * 24 * 1000;
                if (showingTrackInfo || gettingInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the resource arrays, with no
                // manager round trip, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68941/radio_playlist_378077_396765_68941";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio68941_track_files,
                        R.array.Radio68941_track_titles,
                        R.array.Radio68941_track_descriptions,
                        R.array.Radio68941_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateTrackList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored values
            // are kept.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68941_track_types,
                        R.array.Radio68941_track_files);
            if (Radio68941_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running, so onCreate can tell a pending fetch
        // from none.
        if (currentItem != null)
            outState.putParcelable("GettingTrackInfo", currentItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so updateTrackList can return to it.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, an EXPANDED status leads to a fresh expansion and a SAVED
        // status leads to reloading a saved copy up to one day old. Other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68941_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 60 * 60 * 24 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the player type and binds the services if needed. It registers the service,
        // ringtone and playlist receivers once each, and each reference is null again only after
        // onStop. It ends with a UI refresh.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // A binding already in progress counts as bound, so a quick stop-start does not bind a
        // second connection.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = true;
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68941.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Returns early when the service is not connected yet; onServiceConnected refreshes the UI
        // then.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes everything onStart set up and saves an expandable playlist unless the manager is
        // already saving or expanding.
        super.onStop();
        if (playlistExpandable && !Radio68941_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cancelled task does not redraw the list, because onPostExecute checks isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or pending binding is released; both flags are reset along with it.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress loop stops here; onStart and onServiceConnected start it again.
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);
        if (timeView != null)
            timeView.removeCallbacks(progressRunnable);
        // Clearing the view references makes later updates look the views up again, and a null
        // titleView lets updatePlaybackUi write the title on the next start.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears progressWhenReady, so progress does not restart
        // from onCreateOptionsMenu after a stop.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the blink stopped before super.onDestroy, so neither
        // touches the activity's views afterwards.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        currentItem = null;
        audioService = null;
        if (blinkTicker != null)
            blinkTicker.stop();
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout that the later findViewById calls rely on.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        } else {
            // Without refresh support the reference is cleared, so start and stop of the progress
            // do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.share:
            // Share text prefers the service's now-playing text wrapped in listening_to, with a
            // remote item's uri appended after a space. Without a service track it uses the local
            // current item, and with neither it falls back to listening_to with the app name.
            String title = "";
            if (audioService != null && audioService.hasTrack()) {
                String serviceTitle = audioService.getNowPlayingText();
                if (serviceTitle != null && serviceTitle.length() > 0
                        && !serviceTitle.equals(getString(R.string.no_track)))
                    title = getString(R.string.listening_to, serviceTitle);
                AudioItem serviceItem = audioService.getCurrentItem();
                if (serviceItem != null && serviceItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += serviceItem.uri;
                }
            } else {
                int track = playlist != null ? playlist.getCurrentIndex() : -1;
                if (track != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = buildNowPlayingText(currentItem);
                }
            }
            if (title.length() == 0)
                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            break;
        // Repeat items act only with a playlist, and otherwise pass the item to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle items apply the mode and still pass the item on to the superclass.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // The list position is saved before the refresh so updateTrackList can scroll back to
            // it after the expansion.
            savePlaybackState();
            refreshPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio68941");
            Analytics.trackEvent("Radio", "Refresh", null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            break;
        default:
            handled = false;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == -1)
            return super.onContextItemSelected(menuItem);

        int index = menuItem.getItemId();
        Intent shareIntent = null;
        boolean needsRestart = false;
        switch (menuItem.getGroupId()) {
        // Groups 1 to 3 first need the write-settings permission, and then the storage permission,
        // before the sound is set. Each step parks the code and index in the pending fields.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setWithStoragePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setWithStoragePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setWithStoragePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4:
            // Share sends the item's now-playing text, or the app-name fallback when that is
            // empty, and returns as soon as the chooser is started.
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String str = buildNowPlayingText(item);
                        if (str.length() == 0)
                            str = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, str);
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
            break;
        // Track info stores the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch for it.
        case 6:
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    currentItem = item;
                    showDialog(AUDIO_TRACK_ACTION_DIALOG);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(index);
            needsRestart = true;
            break;
        // Pause and stop act only when the index is the current track of the playlist the service
        // is playing.
        case 16:
            if (audioService != null && playlist != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (same && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (same && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
            }
            break;
        // Resets the cached playback progress of the track to 0. If it is the service's current
        // track, the player is released first. The list is redrawn when anything changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needsRefresh = false;
                if (same && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.releasePlayer();
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    needsRefresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    needsRefresh = true;
                }
                if (needsRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Download then play. A play intent with index, player type, playlist id, manager prefix,
        // title and a pending playlist load is wrapped in a PendingIntent for the cache service to
        // fire after the download. Only downloadable, non-live items qualify. Without a bound
        // cache service, a DOWNLOAD intent carries the same PendingIntent.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    int reqCode = IdGenerator.next();
                    String title = item.title;
                    Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null,
                            this, AudioService.class);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio68941_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                    Intent loadIntent = Radio68941_PlaylistManager.createLoadIntent(this,
                            "Radio68941_playlist.json");
                    intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, reqCode,
                            intent, 0);
                    if (autoPlayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, autoPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }
                        needsRestart = true;
                    } else {
                        int msgId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Queues a download, or sends a DOWNLOAD intent with autoplay off when the cache service
        // is not bound.
        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        case 13:
            // Cancelling a download needs the bound cache service, and has no intent fallback.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        case 19:
            // Deleting the cached file goes directly to the bound service, or through a DELETE
            // intent otherwise.
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(item.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Only the play-type actions, groups 11, 14 and 15, are counted as a play event.
        if (needsRestart) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio68941");
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case AUDIO_TRACK_ACTION_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            currentItem = null;
                            removeDialog(AUDIO_TRACK_ACTION_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
        // dialog. Each optional section's heading, line and text are hidden together when its
        // value is empty, while a missing title shows track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == AUDIO_TRACK_INFO_DIALOG &&
            showingTrackInfo &&
            trackInfoView != null) {
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null)
                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistSeparator != null)
                    artistSeparator.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistSeparator != null)
                    artistSeparator.setVisibility(View.GONE);
                if (artist != null)
                    artist.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumSeparator = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumSeparator != null)
                    albumSeparator.setVisibility(View.VISIBLE);
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumSeparator != null)
                    albumSeparator.setVisibility(View.GONE);
                if (album != null)
                    album.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearSeparator = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearSeparator != null)
                    yearSeparator.setVisibility(View.VISIBLE);
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearSeparator != null)
                    yearSeparator.setVisibility(View.GONE);
                if (year != null)
                    year.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastSeparator != null)
                    shoutcastSeparator.setVisibility(View.VISIBLE);
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastSeparator != null)
                    shoutcastSeparator.setVisibility(View.GONE);
                if (shoutcast != null)
                    shoutcast.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionSeparator != null)
                    descriptionSeparator.setVisibility(View.VISIBLE);
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // The scroll is posted so it runs after the text has been laid out.
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionSeparator != null)
                    descriptionSeparator.setVisibility(View.GONE);
                if (description != null)
                    description.setVisibility(View.GONE);
            }
        } else if (id == AUDIO_TRACK_ACTION_DIALOG) {
            // Live streams use StreamInfoTask unless this uri failed last time, in which case
            // empty stream info is shown at once. Asset items read tags from the asset file, and
            // other items use RemoteInfoTask on the uri.
            final AudioItem item = currentItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        currentItem = item;
                        CastInfoReceiver receiver = new CastInfoReceiver(item);
                        StreamInfoTask task = new StreamInfoTask(receiver);
                        currentInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    return;
                }
                currentItem = item;
                TrackInfoReceiver receiver = new TrackInfoReceiver(item);
                if (item.isAsset()) {
                    MetadataLoadTask task = new MetadataLoadTask(receiver);
                    currentInfoTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set. For example, folder "music"
                        // and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentInfoTask = null;
                        currentItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(AUDIO_TRACK_ACTION_DIALOG);
                                    int messageId = R.string.not_a_valid_stream;
                                    Toast.makeText(Radio68941.this,
                                            messageId, Toast.LENGTH_LONG).show();
                                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info",
                                                         item.uri + " was not found in assets folder");
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(receiver);
                    currentInfoTask = task;
                    task.execute(item.uri);
                }
            } else {
                // No item to inspect: the removal and the no_current_track toast are posted for
                // the same reason.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(AUDIO_TRACK_ACTION_DIALOG);
                            int messageId = R.string.no_current_track;
                            Toast.makeText(Radio68941.this,
                                    messageId, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen continues with the storage permission
        // step using the parked code and index. If the permission is still missing, the pending
        // pair is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1)
                    setWithStoragePermission(pendingRequestCode, pendingPermissionTrack);
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records with the files on storage and with the audio service's state, off
     * the main thread, reading its owner's fields directly. It returns true if any record changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68941 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist playlist = owner.playlist;
            AudioService currentService = owner.audioService;
            if (playlist != null && owner.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts, since the check only tests whether the cached
                // files exist.
                boolean readable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (currentService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(currentService.getPlaylist());
                    // isCurrentItem is only used together with samePlaylist, so its value does not
                    // matter when the service plays another list.
                    AudioItem currentItem = samePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                // A record marked cached whose file is missing, or whose storage
                                // is unreadable, is set to not cached.
                                if (cacheItem.cached) {
                                    boolean cachedIsValid = false;
                                    // The file is checked only while storage is readable; otherwise
                                    // cachedIsValid stays false and the entry is marked not cached.
                                    if (readable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachedPath = owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                        cachedIsValid = new File(cachedPath).exists();
                                    }
                                    if (! cachedIsValid) {
                                        result = true;
                                        owner.audioCacheService.setItemCached(path, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    boolean cachedIsValid = false;
                                    if (readable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachedPath = owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                        cachedIsValid = new File(cachedPath).exists();
                                    }
                                    result = true;
                                    if (cachedIsValid)
                                        owner.audioCacheService.setItemCached(path, true);
                                    else
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloadable, non-live items are queued again when
                                // downloads are allowed. PLAYING or STREAMING records for anything
                                // but the service's current track of this list are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.queueDownload(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        result = true;
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, or PAUSED. A stopped service leaves it as it
                            // is.
                            if (samePlaylist && isCurrentItem) {
                                if (currentService.isPlaying()) {
                                    CacheItem.CacheState state = currentService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    result = true;
                                    owner.audioCacheService.setItemStatus(path, state);
                                } else if (currentService.isPaused()) {
                                    result = true;
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected only the file checks run, and no playback states
                    // are touched.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    boolean cachedIsValid = false;
                                    if (readable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachedPath = owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                        cachedIsValid = new File(cachedPath).exists();
                                    }
                                    if (! cachedIsValid) {
                                        owner.audioCacheService.setItemCached(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    boolean cachedIsValid = false;
                                    if (readable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachedPath = owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                        cachedIsValid = new File(cachedPath).exists();
                                    }
                                    if (cachedIsValid)
                                        owner.audioCacheService.setItemCached(path, true);
                                    else
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean invalidate = (Boolean)result;
            if (! isCancelled() && invalidate.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A missing telephony service counts as voice-capable; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null)
            return true;

        int type = telephony.getPhoneType();
        if (type == TelephonyManager.PHONE_TYPE_NONE)
            return false;

        return true;
    }


    /**
     * Returns "radio_event", lower-cased from the activity type.
     */
    private static String getAnalyticsEvent() {
        String type = "Radio";
        String eventSource = type.toLowerCase() + "_event";
        return eventSource;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok_button, listener)
                .setNegativeButton(R.string.cancel_button, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Parks the code and index, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there. Any
     * other button, or cancelling, drops the pending pair.
     */
    private void requestWriteSettingsPermission(int reqCode, int index) {
        pendingRequestCode = reqCode;
        pendingPermissionTrack = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install time, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match setWithStoragePermission, and pendingPermissionTrack holds the track
        // index here. grantResults can be empty when the request is interrupted. Pending state is
        // cleared after every result, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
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
     * Names used in the ringtone error messages; any other type throws.
     */
    private String getRingtoneTypeName(int type) {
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

    /**
     * Expands the refresh action when the menu item exists. Otherwise it sets progressWhenReady so
     * onCreateOptionsMenu starts the progress later.
     */
    private void startRefreshProgress() {
        boolean inProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            inProgress = true;
        }
        progressWhenReady = !inProgress;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when titleView is
     * null, after playTrack or onStop reset it, so broadcast text is not overwritten on every
     * refresh. The progress loop is removed before it is posted, so one copy runs at a time.
     */
    private void updatePlaybackUi() {
        if (audioService == null)
            return;

        boolean samePlaylist = isPlayingCurrentPlaylist();
        if (samePlaylist) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1)
                    timeText = TimeFormatter.format(position);
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                String timeText = "0:00";
                setTimeText(timeText);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds a share line from the item. An untitled item uses its uri. A titled one adds the
        // non-empty artist, album and year in brackets, and a remote item gets its uri appended.
        // For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; otherwise it is empty.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private void applyToolbarColors(int color) {
        // -1 takes the primary colour of the toolbar theme; if the theme attribute is missing,
        // activeColor keeps its old value. The toolbar colour becomes the theme's accent for
        // activeColor when the theme exists. The controls and texts are then tinted with
        // activeColor.
        if (color == -1) {
            int result = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (result != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, result));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        activeToolbarColor = activeColor;
        int result = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (result != 0) {
            activeToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, result), activeColor);
        }

        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageButton = (ImageView)findViewById(R.id.stop);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int coloredToolbarColor, int accentColor) {
        // -1 means no toolbar colour was supplied, so the control bar keeps its background. The
        // accentColor parameter may itself be -1, which falls back to the theme.
        if (coloredToolbarColor != -1) {
            toolbarColor = coloredToolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(accentColor);
    }

    private void showToast(String message) {
        // Empty or null messages show nothing; otherwise the one kept toast is reused with the new
        // text.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 track) {
        // The fetch state is cleared right away, and the dialog work is posted to the handler. The
        // check compares against the shared empty stream info object by reference. Real info
        // appends the song title after two line separators and builds a status block of online
        // state, listeners, peak, maximum and bitrate. Artist, album and year are always blank for
        // streams.
        currentInfoTask = null;
        currentItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_TRACK_ACTION_DIALOG);
                    if (track != null && track != TrackMetadata2.getEmptyStreamInfo()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (track.getSongTitle().length() > 0)
                            trackInfoTitle += newLine + newLine + track.getSongTitle();
                        String status = getString(track.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        status += newLine + getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners);
                        status += newLine + getString(R.string.metadata_peak_listeners,
                                track.peakListeners);
                        status += newLine + getString(R.string.metadata_max_listeners,
                                track.maxListeners);
                        status += newLine + getString(R.string.metadata_bitrate, track.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG);
                    boolean validHtml = isNewTrackInfo(item.uri);
                    String label = validHtml ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * False for a null path or the last failed uri, so a stream that failed shows empty info
     * directly until another failure replaces lastBadHtml.
     */
    private boolean isNewTrackInfo(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    class TrackInfoReceiver implements MetadataCallback {
        AudioItem audioItem;
        TrackInfoReceiver(AudioItem newItem) {
            audioItem = newItem;
        }

        @Override
        public void onMetadata(final TrackMetadata trackInfo) {
            currentInfoTask = null;
            currentItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(AUDIO_TRACK_ACTION_DIALOG);
                        // A null result falls back to the item's own title; the description is
                        // always the item's (file tags have none).
                        if (trackInfo != null) {
                            trackInfoTitle = trackInfo.title;
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                            trackInfoDescription = audioItem.description;
                            trackInfoShoutcast = "";
                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoShoutcast = "";
                        }
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(AUDIO_TRACK_INFO_DIALOG);
                        String infoTitle = trackInfo != null ? trackInfo.title : null;
                        String infoArtist = trackInfo != null ? trackInfo.artist : null;
                        // Logged as valid when title or artist has text.
                        boolean hasInfo = (infoTitle != null && infoTitle.length() > 0) ||
                                (infoArtist != null && infoArtist.length() > 0);
                        String label = hasInfo ? "Valid Item File" : "Invalid Item File";
                        Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", label);
                    }
                });
            }
        }
    }

    /**
     * Receives stream info results. Success goes to showTrackInfo, and only HTTP and bad-HTML
     * errors record the url in lastBadHtml.
     */
    class CastInfoReceiver implements StreamInfoTask.LoadListener {
        AudioItem audioItem;

        CastInfoReceiver(AudioItem newItem) {
            audioItem = newItem;
        }

        @Override
        public void onLoaded(TrackMetadata2 track) {
            showTrackInfo(audioItem, track);
        }

        @Override
        public void onError(String url, int code) {
            if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                lastBadHtml = url;
            }
        }
    }

    /**
     * True while the info dialog is meant to be open. It is saved across recreation and cleared by
     * the dialog's OK or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Request code for the write-settings activity result, followed by the two managed dialog ids
     * used with showDialog.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    private static final int AUDIO_TRACK_ACTION_DIALOG = 3;
    private View trackInfoView;

}
