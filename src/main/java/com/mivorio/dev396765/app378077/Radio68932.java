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
 * The activity is its own click listener for the transport buttons and its own track click and
 * track menu listener for AudioListAdapter, which refreshTrackList builds with this passed three
 * times.
 */
public class Radio68932 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean defaultEnabled = true;

    //region Service and Service Connections

    private AudioService audioService;
	/**
	 * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
	 * it only when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set when cacheConnection connects. Several context-menu actions check it and, when it is
	 * null, fall back to sending a startService intent to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Becomes true only in onServiceConnected; onServiceDisconnected and onStop clear it.
     * playTrack and onStart read it to decide whether a new bind is needed.
     */
    private boolean serviceBound = false;
	// set this value to true in onStart before calling bindService
	private boolean serviceBinding = false;
	/**
	 * Holds the return value of bindService from onStart, so it is already true before the
	 * connection arrives, and onStop unbinds only when the bind call succeeded.
	 */
	private boolean cacheBound;

	/**
	 * Receives the player service binding. The binder is cast to ServiceBinder and the
	 * AudioService is taken from its serviceRef, whose result can be null, which is why the body
	 * checks audioService before using it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the null check below because refreshPlaybackUi tests audioService itself
            // and does nothing when it is null or on another playlist.
            refreshPlaybackUi();
            if (audioService != null) {
                // When the service is already paused on this playlist, the time label starts
                // blinking right away instead of waiting for the next Paused broadcast.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist in the service, or an empty one, this screen's playlist is
                    // installed with setAutoPlay(false).
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // The same value 3 is put as the PLAYER_TYPE extra in onStart and onClick,
                        // so the service and the intents agree on it.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Make sure to use the one from the service
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // In case they are not the same object...
                        final AudioListAdapter adapter =
                                (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A track index from the launch intent wins over playOnLoad. Both requests are
                    // cleared after one use so a later reconnect does not start playback again;
                    // refreshTrackList consumes the same fields when the playlist arrives after
                    // the service.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnLoad = false;
                    } else if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }
        }

		@Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

	};

    /**
     * Receives the cache service binding, points it at its data files, and starts a CacheSyncTask.
     * owner is assigned before execute because doInBackground reads owner's playlist and services
     * as soon as it runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            String currentFile = "audio_cache.dat";
            audioCacheService.setCurrentFile(currentFile);
            audioCacheService.requestLoad("Radio68932_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio68932.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the next onStart binds the cache service again.
            cacheBound = false;
            nowPlayingTask = null;
        }
    };

    //endregion

    //region BroadcastReceiver Classes

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

    /**
     * Handles the five playback actions registered in onStart on localBroadcastManager. Every
     * action, including ERROR and POSITION_CHANGED, passes through the isPlayingThisPlaylist gate
     * first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts for other playlists
                return;
            }

            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant:
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                String playbackStateName =
                        intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    case Playing:
                        // refreshPlaybackUi reposts progressRunnable while the service is playing,
                        // so the time label starts ticking again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A new track is being prepared, so the title is taken from the service and
                    // the seek bar and time label are reset to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blink timer toggles the time label's visibility while paused; every
                        // other state stops it and forces the label back to VISIBLE, because the
                        // last tick may have left it hidden.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the
                        // no_track text; a title already reading no_track is left alone.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redrawn after any state change so the rows can show which track is playing,
                // paused or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches read the same SEEK_POSITION extra, defaulting to 0; only the seek
                // bar update depends on seekBar being present, the time label is updated either
                // way.
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // replaced by "" when the service is stopped and the title currently shows
                // something other than no_track, so a stopped player does not display a stale
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                // A non-null error message takes the place of the track title; statusText follows
                // it through setTrackTitle and is saved with the instance state.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. The loaded or expanded playlist is not in the intent; it
     * is read from the static Radio68932_PlaylistManager.getPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before playlist is replaced, so it compares the
                // service against the playlist this screen showed until now. The service playlist
                // is replaced only when it is null or matches that playlist by isSamePlaylist.
                boolean updateService;
                if (audioService == null) {
                    updateService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist);
                }
                // Repeat is reset to OFF on every load, while shuffle comes from getShuffleMode(),
                // which prefers the saved PLAYLIST_MODE preference.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio68932_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    applyPlaylistToService(playlist);
                    // refreshTrackList also plays a pending autoPlayTrack or playOnLoad request
                    // now that the playlist exists.
                    refreshTrackList();
                    // Writes the freshly loaded playlist back through the manager under the same
                    // JSON file name.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts the blink after a reload when the service is paused on this
                    // playlist, since refreshPlaybackUi only updates text and buttons.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading from the saved file failed, so the playlist is rebuilt from the resource
                // arrays, which also shows the refresh progress indicator.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding. hideRefreshProgress runs even
                // when the manager returns no playlist.
                boolean updateService;
                if (audioService == null) {
                    updateService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio68932_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING hides the refresh indicator; save and load errors leave the
                // screen as it is.
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Playlist Management

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Decides whether onStop saves the playlist and whether onRestart reloads it; kept across
     * recreation under the PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;

	/**
	 * Asks the manager service to load the saved playlist file, accepting it only within maxAge
	 * milliseconds; the outcome arrives through PlaylistManagerReceiver. onCreate and onRestart
	 * pass 24L * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.action.LOAD",
				null, this, Radio68932_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
				"Radio68932_playlist.json");
		intent
				.putExtra(
						"com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(intent);
	}

    /**
     * A request to start track 0 once both the service and the playlist exist; refreshTrackList or
     * onServiceConnected clears it after one use.
     */
    private boolean playOnLoad;

    /**
     * The playlist this screen shows. onServiceConnected can replace it with the service's own
     * object, after which changes to one are seen by the other.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Launch intent extra naming a track index to play as soon as possible; onCreate reads it with
     * -1 as the default.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * -1 means no pending autoplay request; any value of 0 or more is played once and reset to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A skeleton
	 * playlist with path, source, modes and an id equal to this class name is handed over through
	 * the static setPlaylist before startService runs; the intent carries the four array resource
	 * ids and asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistBuilder builder;
        Intent intent = new Intent(
				"com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio68932_PlaylistManager.class);
        builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68932/radio_playlist_378077_396765_68932";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68932_PlaylistManager.setPlaylist(builder.build());
        intent
                .putExtra(
                        "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio68932_track_files);
        intent
                .putExtra(
                        "com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio68932_track_titles);
        intent.putExtra(
                "com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68932_track_descriptions);
        intent
                .putExtra(
                        "com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio68932_track_types);
        intent.putExtra(
                "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio68932_playlist.json");
        intent
                .putExtra(
                        "com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
		startService(intent);
		// If the options menu does not exist yet, showRefreshProgress only sets progressPending,
		// and onCreateOptionsMenu shows the indicator later.
		showRefreshProgress();
	}

    /**
	 * Call this after playlist has been set or changed.
	 */
	private void refreshTrackList() {
		// With no list view nothing is refreshed, and pending autoplay requests stay in place for
		// a later call.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls swap the playlist into the existing
		// adapter instead of replacing it.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio68932);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        // Restores the scroll position that savePlaylistState stored under listIndex in this
        // activity's own preferences; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore scroll position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
            // !samePlaylist). A service that is playing, or paused on this same playlist, is left
            // alone. Either way the request is consumed.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playOnLoad = false;
            } else if (playOnLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                playOnLoad = false;
            }
        }
	}

    /**
	 * Preferences holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		// A preferences file with a fixed name, unlike getPreferences used for the scroll
		// position, which is keyed to this activity class.
		return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Looks in order at the saved PLAYLIST_MODE preference, the screen's playlist, the service,
     * and finally SEQUENTIAL. The saved string comes from name() in setShuffleMode, so valueOf
     * gets an exact constant name back. Example: no preference and no playlist but a bound service
     * returns the service's mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, which may be the same
     * object, then saves it with commit, which writes before returning. The toast appears only for
     * non-empty text; the options menu passes null to skip it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Unlike setShuffleMode, the service is updated through its own setRepeatMode rather than by
     * editing its playlist field; the mode is stored under REPEAT_MODE and a non-empty toastText
     * is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * in onPause; since onPause runs before that hand-over, the flag stays true from then into
     * onDestroy.
     */
    private boolean retainedForConfigChange;

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * this activity's preferences. NO_POSITION, returned for example for an empty list or when no
     * row is fully visible, is saved as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Remember scroll position
            SharedPreferences prefs2 = getPreferences(Context.MODE_PRIVATE);
            if (prefs2 != null) {
                SharedPreferences.Editor prefs2Editor = prefs2.edit();
                if (prefs2Editor != null) {
                    prefs2Editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefs2Editor.putString("playerState",
                                playlist.playbackState.name());
                        prefs2Editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefs2Editor.commit();
                }
            }
        }
    }

    //endregion

	//region Track Info

	AudioItem pendingTrackItem;
	private TrackInfoTask nowPlayingTask;
	/**
	 * The metadata or stream-info task started by onPrepareDialog; the progress dialog's cancel
	 * listener and onDestroy cancel it, and showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask2 pendingTask;

	private View trackInfoView;
    /**
     * These fields hold the track info dialog's content so onPrepareDialog can fill it and so it
     * survives recreation through onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
    String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	boolean showingTrackInfo;

	/**
	 * Builds the track info dialog's content from an AudioItem and optional stream statistics. The
	 * pending fields are cleared at once, and the dialog work is posted to uiHandler, created on
	 * the main thread, so callers on other threads can invoke this.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison is by reference (!=), not equals, so only the exact object
                    // returned by getEmptyStreamInfo() takes the plain branch.
                    if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song"; an empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Five lines follow: status (0 means the offline string, any other value
                        // online), current and unique listeners, peak, maximum and bitrate, each
                        // formatted by its string resource.
                        sb.append(getString(info.status == 0 ? R.string.metadata_status_offline
                                : R.string.metadata_status_online)).append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)).append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    boolean validHtml = isNewTrackInfoHtml(item.uri);
                    Analytics.trackEvent(
                            "Radio", "Show Track Info",
                            validHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
	}

    /**
     * Kept across recreation under the LastBad7Html key; isNewTrackInfoHtml treats this URI as not
     * new. volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Returns true for a non-null URL that differs from lastBadTrackInfoHtml, false for null or a
     * match. Example: with the field null, any non-null URL counts as new.
     */
    private boolean isNewTrackInfoHtml(String currentUrl) {
        if(currentUrl != null && !currentUrl.equals(lastBadTrackInfoHtml)) {
            return true;
        }
        return false;
    }

	// ===========================================================
	// OnClickListener Implementation
	// ===========================================================

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service unconditionally, taking the
                    // service over from any other playlist, and starts at the playlist's current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68932");
                }
			} else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
			} else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
			} else if (id == R.id.prev) {
                // When the service holds this playlist, the service steps tracks itself; otherwise
                // only the local index moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
			} else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
			} else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, SHUFFLE included, switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
			} else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a null
                // mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                if (repeatMode != null) {
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
			}
		}
	}
	
	// ===========================================================
	// Methods from SuperClass/Interface
	// ===========================================================

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68932_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Sets up the views, restores saved dialog and refresh state, reads the autoplay request, then
	 * either builds the playlist directly or starts or waits for a playlist manager load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68932_activity_title);
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            // The stub is replaced by the radio_controls layout; with NO_ID as inflated id the
            // inflated view keeps the id from its own layout.
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflatedView = controlsView.inflate();
            if (inflatedView == null) {
                controlsView.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Marks the list's size as independent of adapter content changes, letting RecyclerView
		// skip relayout of itself on item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource has not been looked up yet; the share actions use it as a
        // fallback text.
        if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

        // True when the track info dialog was showing or a fetch was in progress before
        // recreation; in that case the playlist load below uses a max age of 0 instead of 24
        // hours.
        boolean trackInfoPending;
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState
						.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                        .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                        .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                        .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                        .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                        .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
            // The restored title is pushed to the title view at once, before any service broadcast
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playOnLoad = false;

        // When no manager load is running, the arrays decide: an expandable list is loaded
        // asynchronously and arrives by broadcast, any other list is built here from resources and
        // shown at once.
        if (!Radio68932_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68932_track_types, R.array.Radio68932_track_files);
            if(playlistExpandable) {
                needsRefresh = true;
                // 24L * 60 * 60 * 1000 = 86,400,000 ms, one day; the L suffix keeps the product in
                // long arithmetic.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ?
                        (24L * 60 * 60 * 1000) : 0;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68932/radio_playlist_378077_396765_68932";
                builder = builder.fromResources(this,
                                R.array.Radio68932_track_files,
                                R.array.Radio68932_track_titles,
                                R.array.Radio68932_track_descriptions,
                                R.array.Radio68932_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                Playlist builderPlaylist = builder.build();
                playlist = builderPlaylist;
                refreshTrackList();
            }
        } else {
            // A load is already running. On a fresh start the flags are computed from the arrays;
            // after recreation they were already restored from the saved state.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio68932_track_types, R.array.Radio68932_track_files);
            }
            // Re-shows the spinner for an expansion that outlived the previous instance; the
            // PLAYLIST_EXPANDED or ERROR broadcast hides it again.
            if (Radio68932_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Hardware volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the colors from the toolbar theme; onToolbarSwatchReady
        // later passes a real color.
        applyColorTheme(-1);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 for the title color means no swatch color; the body color goes to applyColorTheme, where
     * -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor) {
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            LinearLayout playControls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchBodyColor);
    }

    private int textColor = 0xDFFFFFFF;
	private int toolbarColor;
	int appNameResId = -1;

    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Picks the text color (the given one, or the theme's primary color when -1 and the theme
     * attribute resolves), derives the accent color from it, then tints the play, pause and stop
     * icons and colors the title and time labels. When -1 is passed and the theme attribute is
     * missing, textColor keeps its earlier value.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                int themeId = ThemeUtils.getThemeStyle(this, themeRef);
                textColor = color = ThemeUtils.getPrimaryColor(themeId);
            }
        } else {
            textColor = color;
        }
        secondaryColor = textColor;
        int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            int themeId = ThemeUtils.getThemeStyle(this, themeRef);
            secondaryColor = ThemeUtils.getAccentColor(themeId, textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
		// Supplies the audio_main layout to the superclass's content view step.
		setContentView(R.layout.audio_main);
	}

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

    /**
     * Each tick flips the time label between visible and invisible; the paths that stop the timer
     * set VISIBLE explicitly because the last tick may have hidden it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE
                        : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Mirrors the title text; saved under StatusText and compared with the no_track string by the
	 * receiver.
	 */
	private String statusText;

	private boolean blinkOn = false;

	/**
	 * True when refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows it once the item is created.
	 */
	private boolean progressPending;
	
	/**
	 * Whether the refresh item stays in the options menu; set when the playlist is expandable.
	 */
	private boolean needsRefresh;
	
	private MenuItem refreshMenuItem;

    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    private PlayerType playerType = PlayerType.STREAM;

    private static final String EMPTY_STRING = "";
    /**
     * These flags are only set here, so onCreateTrackMenu adds no ringtone, notification or alarm
     * entries and the share entry is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareAllowed = true;
    private boolean shareItemShown = true;

    /**
     * Builds the share text. Example: title "Song", album "Live", artist "Band" gives "Song (Live,
     * Band)". A streamable item appends " " and its path. Without a title, the path alone is used.
     * A non-empty result is wrapped in the listening_to string; an empty one stays empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = EMPTY_STRING;
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;
            String album = item.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String artist = item.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            String year = item.year;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one of album, artist and year is present.
            // Example: only year "1999" gives "Song (1999)"; artist "Band" and year "1999" give
            // "Song (Band, 1999)".
            if(hasAlbum || hasArtist || hasYear) {
                nowPlaying += " (";
                if(hasAlbum) {
                    nowPlaying += album;
                    if(hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if(hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if(hasArtist) {
                    nowPlaying += artist;
                    if(hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if(hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            // For a remote item the URI is appended after a space, so the shared text names where
            // the stream is.
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : EMPTY_STRING;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism: onCreateDialog builds
     * a dialog once per id until removeDialog discards it, and onPrepareDialog runs on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after recreation and the next load uses the normal max
                                // age.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch with interruption allowed and discards the
				// dialog so the next request builds a fresh one; with no task pending the dialog
				// is only cancelled, not removed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Menu item ids hold track indexes; -1 marks items that are not tied to a track and go to the
     * superclass.
     */
    private static final int TRACK_INDEX_NONE = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler uiHandler = new Handler();

    private int rotation = -1;

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the info fetch when the
     * progress dialog is shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                String title;
                TextView data;
                View heading;
                View divider;
                // A missing or empty title is replaced by the track_has_no_title text; the other
                // sections are hidden instead.
                title = trackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                data = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (data != null) {
                    data.setText(title);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                data = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) follows the same
                // rule: an empty or null value hides its heading, divider and text; otherwise all
                // three are shown and the text is set.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoArtist);
                        data.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                data = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoAlbum);
                        data.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                data = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoYear);
                        data.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                data = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoShoutcast);
                        data.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                data = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoDescription);
                        data.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog is what starts the fetch: a live stream gets a
            // StreamInfoTask unless its URI matches lastBadTrackInfoHtml, in which case the dialog
            // opens with empty stream info; other items get a metadata task.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean fetchStreamInfo = isNewTrackInfoHtml(item.uri);
                    if (fetchStreamInfo) {
                        pendingTrackItem = item;
                        Radio68932LoadListener listener = new Radio68932LoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
                    }
                } else {
                    pendingTrackItem = item;
                    Radio68932MetadataCallback listener = new Radio68932MetadataCallback(this, item);
                    // Bundled assets are read through an asset file descriptor; the playlist
                    // folder, when set, is prefixed. Example: folder "a" and uri "b.mp3" open
                    // "a/b.mp3".
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        pendingTask = task;
                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            task.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item was stashed, for example when the dialog is re-prepared after recreation
                // without a pending item, so the progress dialog is removed on the next
                // main-thread turn and an error event is logged.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
	
    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param requestCode
     * @param index
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // The request is parked first, so onActivityResult can resume it after the user returns
        // from the system settings screen.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = index;

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons and tells them apart by which; only the
                // positive button opens the write-settings screen for this package with request
                // code 50, any other choice drops the parked request.
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
                        startActivityForResult(intent, 50);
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
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, positiveClickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the permission is checked again; if granted,
        // the parked action moves on to the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 select ringtone, notification and alarm, matching the context menu
        // groups. pendingPermissionTrack holds the track index.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, is treated like a denial, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared for every request code, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Before Android M there is no runtime check for modifying system settings, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * device without a phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private int pendingPermissionTrack = -1;
    private int pendingRequestCode = -1;

    /**
     * requestCode (1 to 3) serves as both the permission request code and the sound selector, and
     * index is the track index.
     */
    private void applyWithStoragePermission(final int requestCode, final int index) {
        // Three outcomes: permission granted, so the sound is set at once; denied before, so a
        // rationale dialog asks first; otherwise the system prompt appears and
        // onRequestPermissionsResult finishes the job with the same code.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68932.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio68932.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A requestCode outside 1 to 3 sets nothing but still clears the parked request.
            switch (requestCode) {
                case 1:
                    setAsSoundType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSoundType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSoundType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same click listener is attached to both buttons, so callers must distinguish them by the
     * which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, clickListener)
                .setNegativeButton(R.string.cancel_button, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Folds the player service's current state into a newly loaded playlist, then installs it in
     * the service. If the service playlist neither matches the screen's playlist nor isSamePlaylist
     * the new one, the method returns and leaves the service alone. Callers assign playlist =
     * newPlaylist first, so the matches() test compares the service against the new playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's current index is -1 or no longer points at the item it is
                    // actually playing, that item is looked up in the new playlist, first as an
                    // item and then by URI. Example: the service plays item X, but its index 5
                    // holds Y; the new playlist's position of X is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, the new playlist takes over its playback
                // state, even when matches() held and no index was moved.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * Binds the player and cache services, registers the three local receivers, and refreshes the
	 * playback controls.
	 */
	@Override
	protected void onStart() {
        super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind between bindService and onServiceConnected. onStop
        // unbinds and resets it whether or not the connection has arrived.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent(
                    "com.mivorio.dev396765.app378077.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries the START action and player type 3 so the service receives
            // them when it is created by this bind.
            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes the result of bindService, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService is only cleared in onDestroy, so after a restart this refresh can use the
        // reference from the previous connection before the new one arrives.
        refreshPlaybackUi();
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. A persisted EXPANDED status expands again from
        // resources, SAVED reloads the file with a one-day max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio68932_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Undoes onStart in order: save if needed, cancel the cache task, unbind both services,
     * unregister receivers, stop progress updates and blinking, and drop cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves of the same file are not
        // started.
        if (playlistExpandable && !Radio68932_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // serviceBinding covers a bind whose connection has not arrived yet, so that bind is also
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
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // progressRunnable reposts itself on whichever view last posted it, so it is removed from
        // both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // trackTitleView set to null makes refreshPlaybackUi reload the title from the service on
        // the next start; seekBar is looked up again by the Stopped broadcast.
        trackTitleView = null;
		seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through the static setPlaylist and asks it to save
     * under the JSON file name; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app378077.Radio68932.PlaylistManager.action.SAVE",
                null, this, Radio68932_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME",
                "Radio68932_playlist.json");
        Radio68932_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

	@Override
    protected void onDestroy() {
        // Stops any metadata fetch so its callback cannot post a dialog for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

		super.onDestroy();
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback index are stored on every pause, so they are already saved
        // if the process is killed afterwards.
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Stored only when a fetch is pending; onCreate treats a restored item as a reason to keep
        // the info state and load with max age 0.
        if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    /**
     * Runs the track context-menu actions. Known groups return true; unknown groups and items with
     * index -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final boolean handled = true;
        // The menu item id carries the track index and the group id the action, as set in
        // onCreateTrackMenu.
        final int trackIndex = item.getItemId();
        if (trackIndex != TRACK_INDEX_NONE) {
            switch (item.getGroupId()) {
                case 14: // play
                case 15: // play from image
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio68932");
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the current track of a playlist
                    // matching the service's by isSamePlaylist. Otherwise the choice is ignored.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playlist.isCurrentIndex(trackIndex);
                        boolean pauseTrack = samePlaylist && currentTrack;
                        if (pauseTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playlist.isCurrentIndex(trackIndex);
                        boolean pauseTrack = samePlaylist && currentTrack;
                        if (pauseTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the current track of the service's playlist, rewinding releases the player
                // and zeroes its saved progress; for any other track only the saved progress is
                // zeroed, and only when the cache service is bound.
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playlist.isCurrentIndex(trackIndex);
                        boolean resetTrack = samePlaylist && currentTrack;
                        boolean updated = false;
                        if (resetTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancels only through a bound cache service; without one the request is
                    // dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Only downloadable, non-live items are queued, directly when the cache service is
                // bound, otherwise through a DOWNLOAD intent with AUTOPLAY false.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes the cached copy, directly or through a DELETE intent when
                            // the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh IdGenerator request code;
                                // PendingIntents matched by request code and intent ignore extras,
                                // so a shared code would reuse an earlier intent with stale track
                                // extras.
                                int requestCode = IdGenerator.next();
                                // This local playlist shadows the field, so the intent uses the
                                // playlist present when the menu item was chosen.
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                                        trackIndex);
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent
                                            .putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID",
                                                    playlist.id);
                                }
                                playIntent.putExtra(
                                        "com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio68932_PlaylistManager
                                                .getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
                                }
                                // The reload intent is wrapped as its own PendingIntent and passed
                                // along, letting the player reload this screen's playlist file
                                // when the download finishes.
                                Intent playlistReloadIntent = Radio68932_PlaylistManager.createLoadIntent(this, "Radio68932_playlist.json");
                                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistReloadIntent, 0));
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode, playIntent,
                                                0);
                                // A null PendingIntent stops the action with an error toast and
                                // returns true without downloading.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false,
                                                true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio68932");
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stashed for onPrepareDialog, which starts the fetch when
                            // the progress dialog appears.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 1: // ringtone
                    // Ringtone, notification and alarm share one flow: without permission to write
                    // system settings that is requested first, and both paths end in
                    // setAsSoundType.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The track index ends up in pendingPermissionTrack.
                            applyWithStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4: // share
                    // Shares the formatted track text; when that is empty the app-name text is
                    // shared instead. A missing playlist or item shows an error toast instead of
                    // sharing.
                    if (shareAllowed) {
                        int stringId = -1;
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = formatNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                stringId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            stringId = R.string.error_no_playlist;
                        }
                        if (share != null) {
                            startActivity(share);
                        } else {
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Moves the playlist to trackIndex, then, only when the adapter has an item there and the
     * service is bound, hands the playlist to the service and starts playback at that index.
     * Without a service only the index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX",
                    trackIndex);
            startService(playIntent);
            // Cleared so refreshPlaybackUi reloads the title from the service for the new track.
            trackTitleView = null;
            // With no live binding the play intent is also used to bind, and serviceBinding is set
            // so onStop releases the bind even before it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
	public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68932");
    }

	@Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Builds the menu only for a valid index. Each entry gets the track index as item id and
        // its action as group id, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        6,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setAsSoundType.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(
                        1,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                        4,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            } 
        }
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is shown, the share item is pinned to the action bar with the share icon;
        // otherwise it is removed.
        if (shareItemShown) {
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
        
		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is applied now that the item is available.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
        // This screen keeps no current-track view, so the item only shows the no_current_track
        // toast.
        case R.id.goto_current_track:
            Toast.makeText(
                    Radio68932.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
            handled = true;
            break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio68932.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Saves the scroll position first, then rebuilds the playlist from resources, skipping
			// any saved copy.
			case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
				getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio68932");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
				break;

            // The shuffle cases leave handled false, so after changing the mode the item also goes
            // to the superclass, whose result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

			// Prefers the service's now-playing text, ignoring the no_track text, plus the URI for
			// a remote item; without a service track, the playlist's current item is formatted;
			// the app name is the last fallback. Example: "Song" from a remote item gives
			// listening_to("Song"), a space, then the URI.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 
							&& !trackTitle.equals(
                                    getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
						shareText += audioItem.uri;
					}
				} else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
				break;
			}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

    /**
     * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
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

	/**
	 * True whenever the service holds a playlist that isSamePlaylist reports as this one, whatever
	 * the playback state; false when either side is missing.
	 */
	private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

	private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown and play hidden only while playing this screen's playlist; in all other
        // cases play is visible.
        boolean togglePlayPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view as progress; when the menu item does not exist yet,
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean refreshed = false;
        if (refreshMenuItem != null) {
            refreshed = true;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = !refreshed;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Updates title, time and buttons only when the service holds this playlist. The title is
     * refreshed only while trackTitleView is null; a position of -1 shows "0:00".
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any earlier post is removed first so only one chain of one-second
                        // updates runs.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time label from the service position and reposts itself every 1000
     * ms while the service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	final class CacheSyncTask extends AsyncTask {
		Radio68932 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateList = false;
            Playlist playlist = owner.playlist;
            AudioService currentService = owner.audioService;
            if (playlist != null && owner.audioCacheService != null) {
                // Storage counts as readable when mounted read-write or read-only; otherwise every
                // cached file is treated as missing.
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                boolean playlistPlaying = false;
                AudioItem currentAudioItem = null;
                if (currentService != null) {
                    playlistPlaying = playlist.isSamePlaylist(currentService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item when finding the current track.
                    currentAudioItem = playlistPlaying ? currentService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                // A record marked cached whose file is missing is unmarked. A
                                // DOWNLOADED record is marked cached when its file exists and
                                // reset to NONE otherwise. Example: a DOWNLOADED record whose file
                                // was deleted becomes NONE.
                                if (cacheItem.cached) {
                                    boolean isAvailable = false;
                                    if (storageReadable && owner.audioCacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                            isAvailable = file.exists();
                                        }
                                    }
                                    if (!isAvailable) {
                                        owner.audioCacheService.setItemCached(path, false);
                                        updateList = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = false;
                                        if (storageReadable && owner.audioCacheService != null) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                File file = new File(
                                                        owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                                isAvailable = file.exists();
                                            }
                                        }
                                        if (isAvailable) {
                                            owner.audioCacheService.setItemCached(path, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        updateList = true;
                                    }
                                }
                                // The state read here comes from the cacheItem fetched before the
                                // updates above.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With downloads allowed by the network state, items left QUEUED
                                // are queued again if downloadable and not live.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track of this playlist is changed to
                                    // STOPPED.
                                    if (!playlistPlaying || !isCurrentTrack) {
                                        owner.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused, and each such pass requests a redraw.
                            if (playlistPlaying && isCurrentTrack) {
                                if (currentService.isPlaying()) {
                                    CacheItem.CacheState cacheState = currentService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.audioCacheService.setItemStatus(path, cacheState);
                                    updateList = true;
                                } else if (currentService.isPaused()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                    owner.audioCacheService.setItemStatus(path, cacheState);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    boolean isAvailable = false;
                                    if (storageReadable && owner.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                            isAvailable = file.exists();
                                        }
                                    }
                                    if (!isAvailable) {
                                        owner.audioCacheService.setItemCached(path, false);
                                        updateList = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = false;
                                        if (storageReadable && owner.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(
                                                        owner.audioCacheService.getCachedPath(cacheItem.fileName));
                                                isAvailable = file.exists();
                                            }
                                        }
                                        if (isAvailable) {
                                            owner.audioCacheService.setItemCached(path, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
			return new Boolean(updateList);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the list is redrawn only when the task was not cancelled and
		 * some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateList = (Boolean) result;
			if (!isCancelled()) {
				if (updateList && owner.recyclerView != null) {
					RecyclerView.Adapter adapter =
							owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

    private LocalBroadcastManager localBroadcastManager;

    /**
     * statusText is updated even when the title view is not found, so the saved state still
     * carries the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId = -1;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Checks in order: external storage mounted (read-only does not pass), a playlist, a valid
     * index, not a live stream, and phone service for ringtones; each failure shows a toast.
     * Passing items go to SetRingtoneService with the item, the playlist folder and the sound
     * type.
     */
    private void setAsSoundType(int trackIndex, int outputRingtone) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(outputRingtone));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && outputRingtone == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE",
                                outputRingtone);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(outputRingtone));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "radio_event" on every call.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The time view is looked up on first use and kept; it is not cleared in onStop.
     */
    private void setTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

}
