/*
 * Shows a fixed radio playlist in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService keeping each row's cache state up to date. onCreate
 * either builds the playlist at once from four resource arrays or asks Radio68985_PlaylistManager
 * to load or expand it; PlaylistManagerReceiver installs the result, hands it to the service
 * through syncPlaylist and redraws the list. onStart binds both services and registers three local
 * receivers, and onStop unbinds and unregisters them, so service callbacks and broadcasts arrive
 * only between those two calls. Button clicks and track context menu items become service intents.
 * Setting a track as a system sound is a chain of steps held together by pendingPermissionRequest
 * and pendingPermissionTrack: first write-settings access, then storage permission, then
 * SetRingtoneService.
 */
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
 * AudioListAdapter calls back into onTrackClick for row taps and onCreateTrackMenu for long
 * presses, and this activity is passed to it as both listeners in updateTrackList.
 */
public class Radio68985 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Request codes passed to requestPermissions and sent back to onRequestPermissionsResult; the
     * same value is kept in pendingPermissionRequest while the dialogs are open.
     */
    private final static int RINGTONE_PERMISSION_REQUEST = 1;
    private final static int NOTIFICATION_PERMISSION_REQUEST = 2;
    private final static int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending sound flow after that screen closes.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
    // Sound types understood by SetRingtoneService
    private final static int TYPE_RINGTONE = 1;
    private final static int TYPE_NOTIFICATION_SOUND = 2;
    /**
     * The three type values 1, 2 and 4 are distinct; getTypeName maps each to a label and throws
     * for any other value.
     */
    private final static int TYPE_ALARM_SOUND = 4;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing
	 * DLG_GETTING_TRACK_INFO is what starts the metadata fetch.
	 */
	final static int DLG_TRACK_INFO = 2;
	final static int DLG_GETTING_TRACK_INFO = 3;

	private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view can't be found; saved in
     * instance state and compared with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared only in onDestroy, so it can outlive
     * onServiceDisconnected; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart as well as by the connection callback,
     * so onStop unbinds whenever binding was accepted, even before the connection arrives.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task starts on each cache service connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text for the sections of DLG_TRACK_INFO, filled by setTrackInfo or the metadata callback and
     * carried through instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch is in progress; onSaveInstanceState saves it as
     * "GettingTrackInfo" so onCreate knows a fetch was running.
     */
    AudioItem trackInfoItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask2 infoTask;
    /**
     * URL of the last stream whose info fetch failed with an HTTP or bad-HTML error; isNewHtml
     * returns false for it so a second request shows empty info without fetching. Volatile so a
     * write from a task callback is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it drives
     * the load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateTrackList starts track 0, unless
     * pendingAutoPlayTrack asks for another track first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request for the refresh animation made before the menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
    /**
     * True while DLG_TRACK_INFO is meant to be on screen; both ways of closing the dialog clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate reads the app name resource id.
	 */
	int appNameResId = -1;
	/**
	 * -1 means no permission flow is pending. pendingPermissionRequest holds one of the three
	 * *_PERMISSION_REQUEST codes. pendingPermissionTrack holds the playlist index of the track.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default colour until applyThemeColor replaces it from the toolbar theme or the palette
     * swatch.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart doesn't bind twice while a connection is
     * still on its way and onStop can unbind one that hasn't connected yet.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink: the next tick shows the time when true and hides it when false.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; either the service
     * connection or updateTrackList uses it once and then resets it.
     */
    private int pendingAutoPlayTrack = -1;

	/**
	 * Connects to the audio service through ServiceBinder.serviceRef and brings the playlist, the
	 * now playing UI and any pending auto play in line with the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            isRadioPlayer();
            updateNowPlayingUi();

            // A newly created activity has no blink running, so it starts here if the service is
            // already paused on this playlist.
            if (audioService != null
            		&& isPlayingThisPlaylist()
            		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

            // If the service already holds a non-empty copy of this playlist, the activity adopts
            // the service's instance so both share one current index and state, and the adapter is
            // pointed at it. If the service holds a different non-empty playlist, nothing is
            // handed over and it keeps playing its own list. Only a null or empty service list is
            // replaced by ours.
            if (playlist != null && audioService != null) {
	            Playlist serviceList = audioService.getPlaylist();
	            if (serviceList != null && serviceList.size() != 0) {
	            	if (playlist.isSamePlaylist(serviceList)) {
	            		playlist = serviceList;
		            	audioService.playerType = 3;
		            	audioService.setAutoPlay(isCachingEnabled());
		            	isCachingEnabled();
			            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			            if (adapter != null)
			            	adapter.setPlaylist(serviceList);
	            		}
	            	}
	            else {
	            	audioService.setPlaylist(playlist);
	            	audioService.playerType = 3;
		            audioService.setAutoPlay(isCachingEnabled());
		            }
	            isCachingEnabled();

	            // A requested track takes priority over plain auto play; the return skips the
	            // track 0 branch, and both flags are cleared so the request runs once.
	            if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
					return;
					}
				if (autoPlayPending) {
	            	playTrack(0);
					autoPlayPending = false;
					}
				}
            }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection, points the cache service at its data files, asks it to load, then starts
     * CacheSyncTask to bring the rows' cache state in line with the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio68985_cache.dat");
            isCachingEnabled();
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity field in doInBackground, so it has to be set before
            // execute.
            cacheSyncTask.activity = Radio68985.this;
            cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            // Dropping the observer along with the bound flag means nothing keeps using a
            // disconnected service.
            cacheObserver = null;
            isCachingEnabled();
        }
	};
	// Toggles the time display while playback is paused
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// Each tick flips visibility, so the time text alternates shown and hidden for as
				// long as BlinkTimer keeps calling this.
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Refreshes the elapsed time once a second and posts itself again only while the service
	 * reports playing, so the loop ends by itself after a pause or stop. With a seek bar it posts
	 * on the bar; without one it posts on the time view. A position of -1 means none and is shown
	 * as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    seekBar.setProgress(curPos);
					if (curPos != -1)
						setTimeText(formatTime(curPos));
					else
						setTimeText("" + 0 + ":" + "00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
					}
				isRadioPlayer();
                int currentPos = audioService.getPosition();
                if (currentPos != -1)
					setTimeText(formatTime(currentPos));
				else
					setTimeText("" + 0 + ":" + "00");
                if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
        	}
		};

	/**
	 * Example: title "Song" with album "Live" and year "1999" but no artist gives "Song (Live,
	 * 1999)"; with only an artist it gives "Song (Artist)". Remote items get a space and their uri
	 * appended. With no title, the uri alone is used and nothing is appended. A null item gives an
	 * empty title. A non-empty result is wrapped in listening_to; an empty one is returned as is.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Stays empty for a null item or an item with neither title nor uri, which makes the
		// method return an empty string.
		String title = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				StringBuilder sb = new StringBuilder(trackTitle);
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					sb.append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist)
							sb.append(", ").append(artist);
						if (hasYear)
							sb.append(", ").append(year);
						}
					else if (hasArtist) {
						sb.append(artist);
						if (hasYear)
							sb.append(", ").append(year);
						}
					else if (hasYear)
						sb.append(year);
					sb.append(")");
					}
				if (item.isRemote()) {
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(item.uri);
					}
				title = sb.toString();
				}
			else {
				String name = item.uri;
				if (name != null && name.length() > 0)
					title = item.uri;
				}
			}
		// Only a non-empty title is wrapped, so callers can test for length 0 and fall back to the
		// app name.
		String text = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return text;
		}

	/**
	 * This step follows write-settings access and needs WRITE_EXTERNAL_STORAGE. The pending values
	 * are stored first because the dialog and onRequestPermissionsResult continue from them.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog comes first: OK requests the
			// permission with the stored code, while Cancel or back clears both pending values so
			// no later step acts on them.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio68985.this,
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						}
				});
				return;
				}
			// The result arrives in onRequestPermissionsResult, which reads pendingPermissionTrack
			// for the index, so the pending values set above must stay in place until then.
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},	requestCode);
			return;
			}
		// Permission is already granted, so the sound is set at once and the pending values are
		// cleared; an unknown request code sets nothing but is still cleared.
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST:
			startSetRingtone(index, TYPE_RINGTONE);
			break;
		case NOTIFICATION_PERMISSION_REQUEST:
			startSetRingtone(index, TYPE_NOTIFICATION_SOUND);
			break;
		case ALARM_PERMISSION_REQUEST:
			startSetRingtone(index, TYPE_ALARM_SOUND);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing how old the file
	 * may be; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
	 * PlaylistManagerReceiver. onCreate and onRestart pass 86400000 ms, one day, and onCreate
	 * passes 0 when the track info dialog was open or pending.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.action.LOAD", null,
				this, Radio68985_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68985_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both fields are cleared before posting, so a save in between no longer records a fetch in
	 * progress. The dialog work runs on uiHandler's thread, where the progress dialog is removed
	 * before the info dialog is shown, and the analytics label depends on whether the uri matches
	 * lastBadHtml.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
		infoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
        	uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                	removeDialog(DLG_GETTING_TRACK_INFO);
                	setTrackInfo(item, info);
                	trackInfoScrollY = 0;
                	showingTrackInfo = true;
                	showDialog(DLG_TRACK_INFO);
                	Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
        	});
    	}
	}

	/**
	 * Applies the mode to both our playlist and the service's, then stores it under PLAYLIST_MODE
	 * with a synchronous commit, which getCurrentShuffleMode reads before anything else. A null or
	 * empty message shows no toast, so the options menu can change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = newMode;
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
			serviceList.shuffleMode = newMode;
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", newMode.name());
				e.commit();
				}
			}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on the service and on our playlist, stores it under REPEAT_MODE, and shows the
	 * message only when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", newMode.name());
				e.commit();
				}
			}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Stream info is used unless it is the exact instance returned by getEmptyStreamInfo, since
	 * the test compares references. For item title "Radio X" and song title "Tune" the title
	 * becomes "Radio X", two line breaks, then "Tune"; with an empty song title it stays "Radio
	 * X". The stream text lists status, listeners, peak, maximum and bitrate, one per line, with
	 * no break after the last.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata2 info) {
		String shoutcastText;
		if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
			String lineBreak = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineBreak + lineBreak + info.getSongTitle()
					: item.title;
			StringBuilder sb = new StringBuilder();
			sb.append(getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineBreak);
			sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners))).append(lineBreak);
			sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineBreak);
			sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineBreak);
			sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
			shoutcastText = sb.toString();
			}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
			}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year come only from file metadata, so they are cleared here to keep
		// values from an earlier track out of the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers closing the dialog with back or a touch outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_button, listener).setNegativeButton(R.string.cancel_button, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Playing counts only when the service is playing this playlist, so another list playing in
	 * the background shows the play button here. When both buttons are found, exactly one of them
	 * is visible. Views are looked up lazily because onStop and onCreate can leave the fields
	 * null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

	// The list has no seek bar
	private static boolean hasSeekBar() {
		return false;
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise it checks the path the
	 * cache service gives for the file. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * A null url never counts as new, and neither does the url that last failed.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
		}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Used on Android 6 and later when this app can't write system settings. The pending values
	 * are stored before the dialog because onActivityResult continues from them once the user
	 * returns from the MANAGE_WRITE_SETTINGS screen for this package; Cancel or back clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = index;

		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
					}
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
				}
		});
	}

	/**
	 * Gives newList to the service while keeping its current track. When the service's list
	 * doesn't match our playlist but is the same playlist as newList, the index is carried over:
	 * the service's own index if it still points at the item being played, otherwise that item's
	 * position in newList, found by item and then by uri. For example, if the service plays an
	 * item that sits at index 5 in its list but at 7 in newList, index 7 becomes current. A
	 * service list of another playlist returns here and is left untouched.
	 */
	private void syncPlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist currentServiceList = audioService.getPlaylist();
			if (currentServiceList != null) {
				Playlist.prepare();
				if (!currentServiceList.matches(playlist)) {
					if (!currentServiceList.isSamePlaylist(newList))
						return;
					int savedTrack = currentServiceList.getCurrentIndex();
					if (savedTrack == -1
							|| !AudioItem.areSame(currentServiceList.getItem(savedTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							savedTrack = newList.indexOf(serviceItem);
							if (savedTrack == -1)
								savedTrack = newList.indexOfUri(serviceItem.uri);
							}
						else
							savedTrack = -1;
						}
					if (newList.isValidIndex(savedTrack))
						newList.setCurrentIndex(savedTrack);
					}
				// The new list takes the service's playback state so the rows and buttons show
				// what is actually playing.
				newList.playbackState = audioService.getPlaybackState();
				}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
			}
		}

	/**
	 * One Toast is kept and its text replaced, so quick messages update the toast already on
	 * screen instead of queueing one after another.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
				}
			}
		}

	// The player shows elapsed time without a seek bar
	private static boolean isRadioPlayer() {
		return true;
	}

	/**
	 * A colour of -1 means no swatch: the primary colour of the toolbar theme is used, and if the
	 * theme attribute is absent themeColor keeps its earlier value. The accent colour is worked
	 * out from the toolbar style, but only themeColor tints the play, pause and stop icons and the
	 * title and time text. onCreate passes -1; onToolbarSwatchReady passes vibrantDark.
	 */
	private void applyThemeColor(int dark) {
		if (dark == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				dark = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				themeColor = dark;
				}
			}
		else
			themeColor = dark;
		themeAccentColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int toolbarStyle = ThemeUtils.getThemeStyle(this, toolbarTheme);
			themeAccentColor = ThemeUtils.getAccentColor(toolbarStyle, themeColor);
			}
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeColor);

		final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

	/**
	 * Checks are made in order: storage mounted, playlist present, valid index, not a live stream,
	 * and a telephony device when the type is ringtone. Each failed check shows a long toast and
	 * stops. Only then is SetRingtoneService started with the item, the playlist folder and the
	 * type; its result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
	 */
	private void startSetRingtone(int which, final int ringtoneType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
						Toast.makeText(Radio68985.this, msg, Toast.LENGTH_LONG).show();
						return;
						}
					if (!isPhoneDevice() && ringtoneType == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
						}
					Intent intent = new Intent(Radio68985.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					}
				else
					Toast.makeText(Radio68985.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			else
				Toast.makeText(Radio68985.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(Radio68985.this, msg, duration).show();
			}
		}

	/**
	 * Looks the view up lazily, so a call before the controls are inflated, or after onStop, does
	 * nothing.
	 */
	private void setTimeText(String timeStr) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeStr);
		}

	// Shows the now playing text broadcast by the service
	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * The index is read through the adapter, so it is a row position, and it also becomes the
	 * playlist's current index. Nothing is sent without a service. The play intent goes through
	 * startService so playback doesn't depend on the binding. Clearing trackTitleView makes
	 * updateNowPlayingUi set the title again. When not yet bound, the same intent is used to bind
	 * and the connection callback refreshes the UI instead.
	 */
	private void playTrack(int trackNum) {
		if (playlist != null)
            playlist.setCurrentIndex(trackNum);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNum) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackNum);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
					return;
					}
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * statusText is stored even when the view can't be found, so the text survives into instance
	 * state.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
		if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
		}

	// Audio caching is not used by this activity
	private static boolean isCachingEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three TYPE_ constants.
	 */
	private String getTypeName(int type) {
		int typeNameResId;
		switch (type) {
		case TYPE_RINGTONE:
			typeNameResId = R.string.ringtone;
			break;
		case TYPE_ALARM_SOUND:
			typeNameResId = R.string.alarm_sound;
			break;
		case TYPE_NOTIFICATION_SOUND:
			typeNameResId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameResId);
	}

    private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist from the path, source, modes and class name id and registers it with the
	 * manager before sending EXPAND with the four resource array ids. SAVE_AFTER_EXPANDING makes
	 * the manager write the result to the playlist file, and the answer arrives as
	 * PLAYLIST_EXPANDED, which stops the refresh animation started here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio68985_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.path = "Radio68985/radio_playlist_378077_396765_68985";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getCurrentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio68985_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68985_track_files);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68985_track_titles);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68985_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68985_track_types);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68985_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and later calls only swap its playlist. The list
	 * then scrolls to the row savePosition stored. A pending track, or track 0 for plain auto
	 * play, starts only when the service is stopped, or paused on a different playlist, so a list
	 * that is already playing isn't restarted. The pending request is used up either way.
	 */
	private void updateTrackList() {
		if (recyclerView == null)
			return;
        if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
					this, Radio68985.this,
					Radio68985.this, playlist, R.layout.audio_list_row_radio68985);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
			}
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisList))
					playTrack(pendingAutoPlayTrack);
				pendingAutoPlayTrack = -1;
				autoPlayPending = false;
				}
			else if (autoPlayPending) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisList))
					playTrack(0);
				autoPlayPending = false;
				}
		}
	}

	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPlaylistPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE; without one, the playlist's mode, the service's mode or
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
		String stored = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
		// Enum valueOf throws IllegalArgumentException if the stored text doesn't name a
		// ShuffleMode constant.
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, along with the playlist's playback
	 * state and current index. A synchronous commit is used; onPause and the refresh action call
	 * it, and updateTrackList reads listIndex back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", firstPosition);
					if (playlist != null) {
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
						}
                    e.commit();
					}
			}
		}
	}

	/**
	 * Most UI updates and broadcast handling check this, so a service playing another playlist
	 * never changes this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The blink is stopped only when the time view exists, and the view is left visible so the
	 * time isn't stuck hidden on an invisible phase.
	 */
	private void stopBlinking() {
		if (blinkAnimator != null && timeCurrentView != null) {
			blinkAnimator.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so the check is
	 * skipped.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a reported phone type of NONE, such as on
	 * a tablet without telephony, blocks the ringtone option.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The refresh item's action view is expanded while the menu exists; before onCreateOptionsMenu
	 * has found the item, the request is only remembered.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			}
		else
			startProgressWhenReady = true;
		}

	/**
	 * Clears the seek bar, if there is one, and shows "0:00" for the Stopped state.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("" + 0 + ":" + "00");
	}

	/**
	 * The remembered request is cleared even with no menu item, so a later onCreateOptionsMenu
	 * doesn't restart an animation that is already over.
	 */
	private void stopRefreshAnimation() {
    	if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
		}

	/**
	 * Acts only when the service is on this playlist. The title is set only while trackTitleView
	 * is null, which holds on the first call and after playTrack or onStop clears it. Any pending
	 * progress callback is removed before posting, so at most one update loop runs. The buttons
	 * are updated last.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
	                setTrackTitle(audioService.getNowPlayingText());
				int seekPos = audioService.getPosition();
				if (seekPos != -1)
					setTimeText(TimeFormatter.format(seekPos));
				else
					setTimeText("" + 0 + ":" + "00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			else
                setTimeText("" + 0 + ":" + "00");
			updatePlayPauseButtons(audioService.isPlaying());
			}
	}

	/**
	 * Registers the current playlist with the manager, then sends SAVE for the playlist file; the
	 * manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.action.SAVE", null,
				this, Radio68985_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio68985_playlist.json");
		Radio68985_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkAnimator != null)
			blinkAnimator.start();
	}

	/**
	 * Negative positions are ignored; RecyclerView reports a row that is no longer in the list as
	 * -1.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0)
			return;
		playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio68985");
	}

	/**
	 * The group id chooses the action and the item id carries the track index;
	 * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
	 * 3 alarm sound and 4 share. The ringtone entry also needs a telephony device, and the three
	 * sound entries depend on flags that start false.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && isPhoneDevice())
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        	}
        }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68985_activity_title);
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

	/**
	 * parentChecker is static, so every instance asks the same checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen the flow goes on to the storage permission step
	 * with the saved values, but only if access was granted and both values are still set;
	 * otherwise they are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE: {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
				}
			break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

   	/**
   	 * Play hands our playlist to the service and starts at the playlist's current index, or 0
   	 * without a playlist. Previous and next ask the service when it is playing this list;
   	 * otherwise they only move the playlist's own cursor and redraw the rows. Shuffle switches
   	 * between SEQUENTIAL and SHUFFLE starting from the stored mode.
   	 */
   	@Override
	public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.play:  {
                	if (audioService != null) {
                        audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
                		int trackNum = 0;
                        if (playlist != null)
                            trackNum = playlist.getCurrentIndex();
    	            	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                    intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", trackNum);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
	                    startService(intent);
	                    getEventPrefix();
	                    getActivityTitleForAnalytics();
	                    Analytics.trackEvent("Radio", "Play", "Radio68985");
                		}
                    break;
                	}
                case R.id.pause: {
                	if (audioService != null) {
                		Intent intent = new Intent(audioService.getPauseAction(),
                									null, this, audioService.getClass());
                	    startService(intent);
                		}
                    break;
                    }
                case R.id.stop: {
                	if (audioService != null) {
                		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	    startService(intent);
                		}
                    break;
                    }
                case R.id.prev: {
    				if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    	            else if (playlist != null) {
    	            	playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        	adapter.notifyDataSetChanged();
                        }
    	            else
    	            	Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    break;
                    }
                case R.id.next: {
    				if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    	            else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        	adapter.notifyDataSetChanged();
                        }
    	            else
    	            	Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    break;
                    }
                case R.id.indicator_shuffle: {
                    if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                	    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String msg = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(shuffleMode, msg);
					    }
                    else {
                	    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String msg = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(shuffleMode, msg);
					    }
                    break;
                    }
                case R.id.indicator_repeat: {
                    // The cycle starts from the playlist's mode, OFF without one.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                	// The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example,
                	// two taps starting from OFF end at ALL_TRACKS.
                	switch (repeatMode) {
                        case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String msg = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, msg);
					        break;
                    	case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
                            msg = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, msg);
					        break;
                    	case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            msg = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, msg);
							break;
						default:
							break;
						}
                    break;
                    }
                default:
                	break;
                }
            }
	    }

	/**
	 * An item id of -1 didn't come from the track menu and goes to super. Otherwise the id is a
	 * track index and the group picks the action. Groups 11 to 19 handle downloads, playback and
	 * cache entries, and each returns true even when nothing was done so super never sees them.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
		if (id == -1)
	        return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
		switch (groupId) {
            case 1: {
                // Where settings can already be written this goes straight to the storage
                // permission step; otherwise the write-settings dialog comes first and
                // onActivityResult carries on from it.
                if (ringtoneAllowed) {
					if (canWriteSettings())
						setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, id);
					else
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, id);
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
					if (canWriteSettings())
						setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, id);
					else
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                }
				return true;
            }
            case 3: {
                if (alarmAllowed) {
					if (canWriteSettings())
						setSoundWithPermission(ALARM_PERMISSION_REQUEST, id);
					else
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, id);
                }
				return true;
			}
			case 4: {
                if (shareAllowed) {
					Intent shareIntent = null;
                    if (playlist != null) {
						AudioItem item = playlist.getItem(id);
                        if (item != null) {
							// Uses the same text as the options menu share; an empty result falls
							// back to the app name.
							String optionsMenuShareText = buildNowPlayingText(item);
							if (optionsMenuShareText.length() == 0)
            					optionsMenuShareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, optionsMenuShareText);
							}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
                	}
                return true;
        		}
			// Only the item is stored here; preparing DLG_GETTING_TRACK_INFO picks it up and
			// starts the fetch.
			case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				return true;
				}
            case 11: {
            	// Download the track and start playing it once it is available
            	if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
            		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            			// Each PendingIntent gets a fresh request code so one doesn't replace
            			// another that has the same intent.
            			int requestCode = IdGenerator.next();
            			Playlist list = playlist;
            			String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			            if (list != null)
			                playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", list.id);
	            	    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
				            						Radio68985_PlaylistManager.getPrefsName());
	        		    if (title != null && !title.isEmpty())
	        			    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
        			    // The playlist load intent is wrapped in its own PendingIntent and carried
        			    // inside the play intent, together with the playlist id and the manager's
        			    // prefs name.
        			    Intent loadIntent = Radio68985_PlaylistManager.createLoadIntent(this,
		            					"Radio68985_playlist.json");
        			    playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
				            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                            }
        				// With the cache service bound, the download is requested directly;
        				// otherwise the cache service is started with a DOWNLOAD intent that
        				// carries the same autoplay PendingIntent.
        				if (audioCacheService != null)
        					audioCacheService.download(item.uri, false, true, pendingIntent);
        				else {
                            Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                            		getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pendingIntent);
        					startService(intent);
        					}
        				getEventPrefix();
        				getActivityTitleForAnalytics();
        				Analytics.trackEvent("Radio", "Play", "Radio68985");
        				return true;
                        }
            		}
            	return true;
            	}
            // Queues the download without autoplay, directly when the cache service is bound or
            // through a DOWNLOAD intent otherwise; live streams and items that can't be downloaded
            // are skipped.
            case 12: {
            	if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        				if (audioCacheService != null) {
        					audioCacheService.queueDownload(item.uri);
        					return true;
        					}
                        Intent queueIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD", null,
                        		getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
                        queueIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
                        startService(queueIntent);
    					return true;
                        }
            		}
            	return true;
            	}
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
            	if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
	            		audioCacheService.cancelDownload(item.uri);
                        return true;
	            		}
            		}
            	return true;
            	}
            case 14:
            case 15: {
            	playTrack(id);
            	getEventPrefix();
            	getActivityTitleForAnalytics();
            	Analytics.trackEvent("Radio", "Play", "Radio68985");
            	return true;
            	}
            // Pauses only when the chosen row is the service's current track on this playlist; for
            // any other row the item does nothing.
            case 16: {
            	if (audioService != null && playlist != null
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        	    	startService(intent);
        	    	return true;
            		}
            	return true;
            	}
            // Stops under the same condition as pause: the row must be the service's current track
            // on this playlist.
            case 17: {
            	if (audioService != null && playlist != null
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        	    	startService(intent);
        	    	return true;
            		}
            	return true;
            	}
            case 18: {
            	// Reset the saved position of the track
            	if (audioService != null && playlist != null) {
            		boolean reset = false;
            		// For the track loaded in the service the player is released before the saved
            		// progress is set to 0; for other tracks only the cache service's progress is
            		// reset, and that needs the cache service. The rows are redrawn only when
            		// something was reset.
            		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
                        audioService.releasePlayer();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(id), 0);
						reset = true;
						}
            		else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						reset = true;
            			}
            		if (reset) {
	            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            			return true;
	            			}
            			}
            		}
            	return true;
            	}
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: {
            	if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
            		if (item != null) {
            			if (audioCacheService != null) {
            				audioCacheService.deleteCached(item.uri);
            				return true;
            				}
	            		Intent intent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE", null,
	            				getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", item.uri);
        				startService(intent);
        				return true;
            			}
            		}
            	return true;
            	}
            default:
            	return super.onContextItemSelected(menuItem);
			}
		}

	/**
	 * Sets up the controls and the list, restores the track info and menu state from the saved
	 * bundle, then decides how the playlist is obtained. The list adapter appears in
	 * updateTrackList, which runs here only for a playlist that needs no expanding; an expandable
	 * playlist arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio68985_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio controls layout is inflated into the stub; with NO_ID the inflated view keeps
        // the id it has in its layout. If inflation gives nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// adapter assigned in updateTrackList()

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// True when the info dialog was showing or a fetch was in progress when state was saved;
		// it makes the playlist load below pass a maximum age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto play was asked for.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
			}

		autoPlayPending = false;
		// While the manager is already loading or expanding, such as after a configuration change,
		// no second request is sent; only the menu flags are recomputed and the refresh animation
		// is restarted for an expansion.
		if (!Radio68985_PlaylistManager.isLoadingOrExpanding(this)) {
			// Is the playlist expandable?
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68985_track_types, R.array.Radio68985_track_files);
			// An expandable playlist is loaded from its saved file. Otherwise the playlist is
			// built at once from the resource arrays, with repeat OFF and the stored shuffle mode.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
				}
			else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio68985/radio_playlist_378077_396765_68985";
                Playlist.PlaylistBuilder loaded = expander.fromResources(this, R.array.Radio68985_track_files,
                		R.array.Radio68985_track_titles, R.array.Radio68985_track_descriptions,
                		R.array.Radio68985_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getCurrentShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
				updateTrackList();
				}
			}
		else {
			// After recreation the flags were restored from the bundle; on a fresh start they are
			// worked out from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio68985_track_types, R.array.Radio68985_track_files);
				needRefreshAction = playlistExpandable;
				}
			if (Radio68985_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
			}

		// Lets the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();
		applyThemeColor(-1);
	}

	/**
	 * The info dialog view is kept in trackInfoView because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position. Both OK and cancel clear showingTrackInfo.
	 * Cancelling the progress dialog cancels the running fetch and forgets its item.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DLG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			    .setTitle(R.string.track_info_dialog_title)
			    .setView(trackInfoView)
			    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			    	@Override
			    	public final void onClick(DialogInterface dialog, int which) {
			    		showingTrackInfo = false;
			    		}})
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                            }})
			    .create();
			break;
			}
		case DLG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Only acts when a task exists.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
			});
			dialog = progressDialog;
			break;
			}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar with its icon, or removed. The refresh item is kept,
	 * and its reference stored for the animation, only when needRefreshAction is set; an animation
	 * requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);

        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
			}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}
		return super.onCreateOptionsMenu(inflater, menu, true);
        }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The fetch is cancelled and references dropped; the services were already unbound in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * processed false lets super handle the item. The shuffle items change the mode and still pass
	 * the item to super. Share prefers the service's now playing text unless it is the no_track
	 * string, adding the uri of a remote item; otherwise it uses the playlist's current item; with
	 * neither, the app name. For example, a remote item with now playing text "Tune" shares the
	 * listening_to text for "Tune", a space, then its uri.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
        switch (item.getItemId()) {
		case R.id.goto_current_track: {
			String msg = getString(R.string.no_current_track);
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, msg, duration).show();
			break;
        	}
		case R.id.refresh: {
			savePosition();
            refreshPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio68985");
            Analytics.trackEvent("Radio", "Refresh", null);
            break;
        	}
		case R.id.repeat_mode_all: {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				processed = false;
			break;
        	}
		case R.id.repeat_mode_off: {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				processed = false;
			break;
        	}
		case R.id.repeat_mode_single: {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				processed = false;
			break;
        	}
            case R.id.share: {
            	String optionsMenuShareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
						optionsMenuShareText = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (optionsMenuShareText.length() > 0)
							optionsMenuShareText += " ";
						optionsMenuShareText += currentItem.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
                    optionsMenuShareText = buildNowPlayingText(playlist.getCurrentItem());
            	if (optionsMenuShareText.length() == 0)
            		optionsMenuShareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			    shareIntent.setType("text/plain");
			    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, optionsMenuShareText);
			    startActivity(shareIntent);
			    break;
            	}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;
        	}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;
        	}
		case R.id.stop: {
			if (audioService != null) {
		        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    	    startService(intent);
			    }
			break;
        	}
        default: {
        	processed = false;
        	break;
        }
        }
		if (!processed) {
			if (super.onOptionsItemSelected(item))
				return true;
	        return false;
			}
		return true;
    	}

	/**
	 * Saves the list position whenever the activity leaves the foreground; retainingInstance is
	 * reset here after onRetainCustomNonConfigurationInstance set it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePosition();
		retainingInstance = false;
        }

	/**
	 * Runs each time a dialog is shown. For the info dialog, each section of artist, album, year,
	 * stream details and description shows its heading, line and text only when its value isn't
	 * empty, and hides all three otherwise.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        	case DLG_TRACK_INFO:
        		if (showingTrackInfo && trackInfoView != null) {
	        		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	        		if (textView != null)
	         			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
	         							? trackInfoTitle
                                        : getString(R.string.track_has_no_title));

                    View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

					trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else {
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
						}

                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                        	textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        	}
                        }
                    else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        }

                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

					trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new text is laid out,
								// restoring the position saved in instance state.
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
						if (trackInfoHeading != null)
							trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null)
							trackInfoLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
						}

					}
        		break;
        	// Preparing the progress dialog starts the fetch for trackInfoItem. A live stream uses
        	// StreamInfoTask, unless its url last failed, in which case empty info is shown at
        	// once. An asset file has its tags read through MetadataLoadTask. Any other item uses
        	// RemoteInfoTask. Each success clears the task and item and opens DLG_TRACK_INFO.
        	case DLG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
        		if (item != null) {
        			if (item.type.isLiveStream()) {
        				// If not a new url, show the info without fetching it again
            			if (isNewHtml(item.uri)) {
            				trackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.LoadListener() {
                                    @Override
                                    public void onLoaded(TrackMetadata2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                                            lastBadHtml = url;
                                        }
                                    }
                                });
                            infoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                            return;
	                    }
						showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo());
						return;
            		}
            		trackInfoItem = item;
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackMetadata metadata) {
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DLG_TRACK_INFO);
                            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                        }
                    };
    				if (item.isAsset()) {
                        // Audio asset, read its tags
                        MetadataLoadTask assetTask = new MetadataLoadTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String baseDir = playlist != null ? playlist.folder : null;
                            // With a null or empty base folder the asset path is the uri alone.
                            // For example, folder "a" and uri "b.mp3" give "a/b.mp3". A playlist
                            // still loading after recreation counts as no folder.
                            String path = baseDir != null && !"".equals(baseDir) ? baseDir + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                            }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            return;
                            }
    					}
                    // ID3 tag
                	RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                	infoTask = remoteTask;
                	remoteTask.execute(new String[] {item.uri});
                	return;
            		}
				// With no item to fetch, the progress dialog is removed straight away.
				if (uiHandler != null) {
                	uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                        	removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                    	});
					}
    			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        		}
        	break;

          default:
        	  break;
       	}
	    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// pendingPermissionTrack is the track index that setSoundWithPermission saved. A denied or
		// empty result does nothing.
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingPermissionTrack, TYPE_RINGTONE);
			break;
			}
		case NOTIFICATION_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingPermissionTrack, TYPE_NOTIFICATION_SOUND);
			break;
			}
		case ALARM_PERMISSION_REQUEST: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingPermissionTrack, TYPE_ALARM_SOUND);
			break;
			}
		default: {
			// Other permission requests
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
			}
		}
		// The pending values are cleared for every request code, whether the sound was set or not.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For an expandable playlist, the manager's saved status decides what happens on return:
	 * EXPANDED expands the playlist again, and SAVED reloads the file if it is no older than one
	 * day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio68985_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

	/**
	 * The keys written here are the ones onCreate reads back. The scroll position is read from the
	 * live dialog view only while the info dialog is showing; otherwise the stored value is left
	 * out.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}

	/**
	 * Binds the audio service with a START intent, unless a binding is already made or under way,
	 * and binds the cache service, recording whether bindService accepted. Each receiver is
	 * registered only when its field is null; onStop nulls them, so every start registers them
	 * once. The UI is refreshed at the end for a service that is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}

		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, unbinds both services and unregisters the receivers. View references are
	 * dropped so the next start looks them up again, and the progress loop, blink and refresh
	 * animation are stopped.
	 */
	@Override
    protected void onStop() {
		super.onStop();
        if (playlistExpandable && !Radio68985_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
        seekBar = null;
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		stopBlinking();
		stopRefreshAnimation();
	}

	/**
	 * A vibrant colour of -1 means no swatch, so the controls background is left alone;
	 * vibrantDark goes to applyThemeColor, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int vibrantDark) {
		if (vibrant != -1) {
			toolbarColor = vibrant;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			}
		applyThemeColor(vibrantDark);
		}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev396765.app378077.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED install the manager's playlist with
	 * repeat OFF and the stored shuffle mode, sync it with the service and redraw the list.
	 * NOT_LOADED expands a fresh playlist. ERROR reads the status extra, and a failed expansion
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	boolean playingServicePlaylist = false;
            	// Worked out before playlist is replaced, so it compares the service with the old
            	// list; a service with no playlist counts as playing it.
            	if (audioService != null
            			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            		playingServicePlaylist = true;
            	Playlist.RepeatMode mode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            	Playlist loadedPlaylist = Radio68985_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            		playlist.repeatMode = mode;
            		playlist.shuffleMode = shuffleMode;
            		syncPlaylist(playlist);
		            updateTrackList();
		            // A loaded playlist is written back to the file; an expanded one isn't written
		            // here because SAVE_AFTER_EXPANDING already had the manager save it.
		            savePlaylistFile();
		            if (playingServicePlaylist) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
		            	}
		            hasSeekBar();
		            isRadioPlayer();
	            	updateNowPlayingUi();
		            if (audioService != null && isPlayingThisPlaylist()
		            		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
		            	startBlinking();
		            isCachingEnabled();
            		}
            	return;
            	}
            // Sent when the saved playlist is absent or older than the maximum age that
            // loadPlaylist passed.
            if ("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A saved playlist wasn't there or was out of date, so expand a new one
            	refreshPlaylist();
            	return;
            	}
            if ("com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean playingServicePlaylist = false;
            	if (audioService != null
            			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            		playingServicePlaylist = true;
            	Playlist.RepeatMode mode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            	Playlist expandedPlaylist = Radio68985_PlaylistManager.getCurrentPlaylist();
            	if (expandedPlaylist != null) {
            		playlist = expandedPlaylist;
            		playlist.repeatMode = mode;
            		playlist.shuffleMode = shuffleMode;
            		syncPlaylist(playlist);
                   	updateTrackList();
		            if (playingServicePlaylist) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
		            	}
		            isCachingEnabled();
            		}
            	stopRefreshAnimation();
            	return;
                }
            if (!"com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            		&& "com.mivorio.dev396765.app378077.Radio68985.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
			}
		}

	/**
	 * Updates the player controls from the service's broadcasts, ignoring them unless the service
	 * is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            	return;
            if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
                // The STATE extra carries a PlaybackState constant name. Preparing and Playing
                // show pause, Stopped and Paused show play, and Paused is the only state that
                // starts the blink. All rows are redrawn afterwards so each row's state matches.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    	if (seekBar != null)
                    		seekBar.setProgress(0);
                        setTimeText("" + 0 + ":" + "00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        hasSeekBar();
                        isRadioPlayer();
                        updateNowPlayingUi();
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
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
                }
            // The new position is shown as time; it also moves the seek bar when there is one.
            if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                	int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
					setTimeText(formatTime(pos));
					return;
                	}
                isRadioPlayer();
        		int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(pos));
				return;
                }
            if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the no_track string. A non-empty text while the
                // service is stopped is blanked unless the title already shows no_track; for
                // example, text "Tune" arriving after a stop with the title "Tune" showing leaves
                // an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
                return;
                }
            if (!"com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)
            		&& "com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
                if (errorMessage != null)
	                setTrackTitle(errorMessage);
            }
        }
    }

	// Brings the cache state of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * from it.
		 */
		Radio68985 activity;

		/**
		 * Walks the playlist and checks for cancellation before each item. Cached flags are
		 * checked against the files, and an item marked DOWNLOADED becomes cached or NONE. With
		 * the audio service, queued items are queued again when downloads are allowed, PLAYING or
		 * STREAMING items that aren't current become STOPPED, and the current item gets STREAMING,
		 * PLAYING or PAUSED. The result tells whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			AudioService currentService = activity.audioService;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (currentService != null) {
					boolean playingThisList = list.isSamePlaylist(currentService.getPlaylist());
					// When the service isn't on this playlist, items are compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = playingThisList ? currentService.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached item stays cached only while storage is mounted,
									// read-only or not, and its file exists.
									if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemCached(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisList && isCurrent) {
								CacheItem.CacheState newState;
								if (currentService.isPlaying()) {
									if (currentService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else {
									// A current item that is neither playing nor paused keeps its
									// cache state.
									if (!currentService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = list.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemCached(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Rows are redrawn only when the task wasn't cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
