/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloaded and partly played tracks. onCreate either builds the
 * playlist straight from resource arrays or asks Radio69011_PlaylistManager to load or expand it;
 * the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, which is synced to the service and redrawn. onStart binds both services and registers
 * three local receivers, and onStop unbinds and unregisters them, so the two methods must stay
 * paired. Playback commands go out as intents carrying action strings read from the service, and
 * state broadcasts update the play/pause buttons, the elapsed-time text and the blink timer. Each
 * track's context menu leads to a track-info dialog, ringtone-style assignment behind
 * write-settings and storage permissions, sharing, and cache downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The class serves as the click listener for the control buttons and as both track listeners, so
 * refreshPlaylistView passes this activity to the AudioListAdapter for every listener argument.
 */
public class Radio69011 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	/**
	 * Last text passed to setTrackTitle; saved in the instance state and re-applied in onCreate,
	 * and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * The trackInfo fields hold the content of the track-info dialog: showTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; a non-null value restored in onCreate means a fetch was
	 * under way, and onPrepareDialog for the progress dialog reads it to start the matching task.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch task currently running for pendingItem; cancelled when the progress dialog is
	 * cancelled and in onDestroy, and cleared by each completion callback.
	 */
	TrackInfoTask2 infoTask;
	/**
	 * Uri of the last stream whose info fetch reported an error; isNewTrackInfo returns false for
	 * it, so that stream is not fetched again until a later fetch succeeds. Declared volatile so a
	 * write from the task callback is seen by other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Both service references come from the binder's serviceRef and stay null until the matching
	 * connection callback runs.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService from onStart and is set again when the cache
	 * connection arrives; onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private TrackInfoTask dataTask;
	private PlaylistCacheTask cacheTask;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	private static boolean defaultEnabled = true;
	/**
	 * playlistExpandable means the playlist is loaded, expanded and saved by
	 * Radio69011_PlaylistManager instead of being built in onCreate; autoPlayFirst requests
	 * playback of track 0 once the service and playlist are both present.
	 */
	private boolean playlistExpandable, autoPlayFirst;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private final Handler handler = new Handler();
	/**
	 * -1 means not yet resolved; onCreate looks it up once, and the share actions use it for the
	 * fallback message.
	 */
	int appNameResId = -1;
	private View trackInfoView;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh menu item; startProgressWhenReady records that
	 * stopRefreshProgress ran before the menu existed, so onCreateOptionsMenu repeats it.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	private boolean retainingConfig;
	/**
	 * Both hold -1 when no ringtone request is pending; otherwise they carry the ringtone type (1
	 * to 3) and track position across permission prompts and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * shown.
	 */
	private Toast toast = null;

	/**
	 * ARGB values with a partly transparent alpha, used until applyThemeColor replaces them with
	 * theme colors.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * The three assignment flags start false, so onCreateTrackMenu adds no ringtone, notification
	 * or alarm entries and the matching context cases do nothing; sharing is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blink runnable applies on its next tick; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Rotation of the default display recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private Playlist playlist;
	/**
	 * Track position requested by the launching intent's AutoPlayTrack extra; -1 means none, and
	 * it is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * serviceBindRequested is set as soon as a bind is issued, so a second onStart before the
	 * connection arrives does not bind again; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Connection to AudioService; on connect it reconciles the activity's playlist with the
	 * service's and then runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder baseService) {
			// The binder exposes the service through serviceRef; the null checks below cover a
			// reference that yields no service.
			audioService = (AudioService) ((ServiceBinder) baseService).serviceRef.get();
			serviceBound = true;

			// Refreshes title, time and buttons right away in case the service is already playing
			// this playlist.
			updatePlaybackUi();

			// A paused service should show a steady position, so the blink is stopped and the time
			// text made visible.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.stop();
					}
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(View.VISIBLE);
					}
				}
			}
			// Nothing is reconciled until both the playlist and the service exist; a playlist
			// arriving later goes through syncServicePlaylist instead.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				// A service holding a non-empty playlist keeps it: when it is the same playlist
				// the activity adopts the service's instance, so current index and playback state
				// match; a different one is left alone.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;

						// Player type 3 is the value this class passes to the service on every
						// hand-over.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// The service has no usable playlist, so it takes the activity's one without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent wins over autoPlayFirst; both are
				// consumed so a reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; once bound it loads the cache data and starts
	 * PlaylistCacheTask to reconcile cache records with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder baseService) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) baseService).serviceRef.get();
			cacheBound = true;
			// The current file is set before the load request so the load reads the same data.
			audioCacheService.setCurrentFile("audio_cache.dat");

			String playlistName = "Radio69011_cache.dat";

			// Restore the cache data for the current playlist if necessary
			audioCacheService.requestLoad(playlistName);
			// The task reads this activity's fields from a background thread; onStop cancels it.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Radio69011.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clears dataTask along with the flag; PlaylistCacheTask is not touched here.
			dataTask = null;
		}
	};

	// Toggles the visibility of the current time display
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Each tick shows the time if the last tick hid it and hides it otherwise,
				// producing the blink while playback is active.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second while playing, updating the seek bar when one is
	 * held and always the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update current position display and the progress bar
			if (audioService != null) {
				if (seekBar != null) {
					// Reposting every 1000 ms gives a once-per-second refresh of the elapsed time.
					final int TIME_UPDATE_SPEED = 1000;	// Time interval in milliseconds for updating the
					// current position display

					// Get current playback position of the stream
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the text then falls back to
					// 0:00 while the seek bar receives -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(getTrackInfoKey(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The runnable reposts itself only while playing, so the loop ends on its own
					// after a pause or stop; updatePlaybackUi restarts it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, TIME_UPDATE_SPEED);
					}
				} else {
					// Without a seek bar the same loop runs on the time view.
					final int TIME_UPDATE_SPEED = 1000;	// Time interval in milliseconds for updating the
					// current position display

					// Get current playback position of the stream
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(getTrackInfoKey(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, TIME_UPDATE_SPEED);
					}
				}
			}
		}
	};

	/**
	 * Format playlist data into a message suitable to copy and share
	 */
	private String formatNowPlaying(AudioItem item) {
		// Builds "title (album, artist, year)" with only the parts present, then appends the uri
		// for remote items; for example title "Song", no album, artist "Band", year "1999" yields
		// "Song (Band, 1999)".
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The parenthesised part is added only when at least one of album, artist or year
				// is non-empty, so a bare title stays bare.
				s = title;
				if (haveAlbum || haveArtist || haveYear) {
					s += " (";
					if (haveAlbum) {
						s += album;
						if (haveArtist) {
							s += ", " + artist;
						}
						if (haveYear) {
							s += ", " + year;
						}
					} else if (haveArtist) {
						s += artist;
						if (haveYear) {
							s += ", " + year;
						}
					} else if (haveYear) {
						s += year;
					}
					s += ")";
				}
				// Remote items get their uri appended after a space so the shared text carries a
				// link to the stream.
				if (item.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				// An item without a title is described by its uri alone.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
			}
		}
		// An empty result is returned as "" rather than wrapped, so callers can substitute the
		// app-name message.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * The ringtone type 1, 2 or 3 doubles as the permission request code, which
	 * onRequestPermissionsResult maps back to a RingtoneManager type. pendingPermissionTrack carries
	 * the track across the asynchronous request.
	 */
	private void checkPermissionThenSet(int ringtoneType, final int trackNum) {
		// Stored before any prompt because the permission result arrives in a later callback that
		// has only the request code.
		pendingRequestCode = ringtoneType;
		pendingPermissionTrack = trackNum;
		// Check permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission not yet granted. Use requestPermission()

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When Android says a rationale should be shown, the request waits for the user to
				// confirm it in a dialog first.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The positive button requests with pendingRequestCode, which
								// still holds ringtoneType; the negative button and any other
								// value drop the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio69011.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}

		} else {
			// Permission has already been granted, can save file
			switch (ringtoneType) {
				// Storage access is already granted, so the type number is mapped to its
				// RingtoneManager constant here instead of in onRequestPermissionsResult.
				case 1:
					setTrackAs(trackNum, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(trackNum, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(trackNum, RingtoneManager.TYPE_ALARM);
					break;
				default:
					// Ignore
					break;
			}
			// The request is finished, so the pending values are reset to -1.
			pendingRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent(
				"com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.action.LOAD",
				null,
				this,
				Radio69011_PlaylistManager.class);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69011_playlist.json");
		// onCreate passes a day normally and 0 when a track-info dialog is open or pending;
		// onRestart passes a day.
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Fills the track-info fields from stream metadata (info) or file tags and opens the info
	 * dialog; callers may run on task threads, so the work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 info, final TrackMetadata tags) {
		infoTask = null;
		pendingItem = null;
		// Clearing infoTask and pendingItem first marks the fetch as finished even if the post
		// never runs.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// The empty stream info is compared by identity with the shared instance, so
					// only real metadata adds a song title and listener statistics.
					if (info != null && info != TrackMetadata2.getEmptyStreamInfo()) {
						// With metadata, the title becomes the item title, a blank line, then the
						// stream's current song title.
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status;
						// Any non-zero status is shown as online.
						if (info.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						// The statistics are joined one per line into the text of the shoutcast
						// section.
						trackInfoShoutcast = status + sep
								+ currentListeners + sep
								+ peakListeners + sep
								+ maxListeners + sep
								+ bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Without tags the artist, album and year are empty, which hides those
					// sections in onPrepareDialog.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					String cat = "Radio";
					String act = "Show Track Info";
					String detail = "Invalid 7.html";
					// The analytics detail records whether the item's uri differs from
					// lastBadHtml.
					if (isNewTrackInfo(item.uri)) {
						detail = "Valid 7.html";
					}
					Analytics.trackEvent(cat, act, detail);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
	 * be a different instance, then stores it for getDefaultPlaylistMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		// Saved under PLAYLIST_MODE with a synchronous commit, so a getDefaultPlaylistMode call
		// that follows sees the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode through the service and to the activity's playlist and stores it under
	 * REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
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
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener handles back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);

		confirmBuilder.setMessage(message);
		confirmBuilder.setPositiveButton(R.string.ok_button, listener);
		confirmBuilder.setNegativeButton(R.string.cancel_button, listener);
		confirmBuilder.setOnCancelListener(cancelListener);
		AlertDialog confirmDialog = confirmBuilder.create();
		confirmDialog.show();
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service holds this playlist;
	 * otherwise play is shown, so another list playing in the service leaves the play button
	 * visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false;
		if (isPlaying && isCurrentPlaylistPlaying()) {
			playing = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the resolved cached
	 * path exists on storage.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * A null uri counts as not new; any uri other than the last failing one counts as new.
	 */
	private boolean isNewTrackInfo(String md5Url) {
		return md5Url != null && !md5Url.equals(lastBadHtml);
	}

	/**
	 * Formats a millisecond position for the time text through TimeFormatter.
	 */
	private static String getTrackInfoKey(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Stores the pending request and offers the system write-settings screen; onActivityResult
	 * with code 50 retries through checkPermissionThenSet when access was granted.
	 */
	private void askWriteSettingsPermission(int ringtoneType, int trackNum) {
		pendingRequestCode = ringtoneType;
		pendingPermissionTrack = trackNum;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
								// Request code 50 is the one onActivityResult checks on return
								// from the settings screen.
								startActivityForResult(settingsIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the current track of the service
	 */
	private void syncServicePlaylist(Playlist loaded) {
		// Nothing happens without both a service and a loaded playlist; a service with no playlist
		// receives the loaded one unchanged.
		if (audioService != null && loaded != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist does not match the activity's current one, its
				// current track is carried over to the loaded list.
				if (!audioPlaylist.matches(playlist)) {
					// The service is playing some other playlist, so it is left untouched and
					// keeps playing.
					if (!audioPlaylist.isSamePlaylist(loaded)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the loaded list is searched by item and then by uri.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								// Same URL, but a different Id
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one beyond the loaded list leaves the loaded list's own
					// current index in place.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded list inherits the service's playback state so list rows show the
				// right state.
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * Ignores null or empty messages; the single Toast instance is created on first use and its
	 * text replaced afterwards.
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
	 * Tints the play, pause and stop images and colours the title and time text with primaryColor.
	 */
	private void applyThemeColor(int color) {
		// -1 asks for the toolbar theme's primary colour; an opaque white argument, whose int
		// value is also -1, takes this path too.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor defaults to the primary colour and becomes the theme's accent when a
		// toolbar theme attribute resolves.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), primaryColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(primaryColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks if the <code>WRITE_SETTINGS</code> permission has been granted.
	 *
	 * @return <code>true</code> if we already have this permission, <code>false</code> otherwise
	 */
	private boolean canWriteSettings() {
		// Before API 23 no runtime check exists, so access is treated as granted.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Sets the specified track as ringtone, notification sound or alarm sound
	 *
	 * @param trackNum the track to be set
	 * @param type the ringtone type
	 */
	private void setTrackAs(int trackNum, int type) {
		// Checks run in order: storage mounted, playlist present, valid track, not a live stream,
		// and a telephony-capable device for ringtones; each failure shows a long toast.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackNum)) {
				item = playlist.getItem(trackNum);
			}
			if (item != null) {
				// Live streams cannot be stored as a sound file, so they are refused for every
				// type.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (isPhoneUnavailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type; its result comes back as RINGTONE_SET or ERROR
					// broadcasts.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getMediaTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Callers pass only the three RingtoneManager constants handled above; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Looks up the time view lazily, so it still works after onStop clears the cached references.
	 */
	private void setTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * Negative positions are ignored; any other position goes through playTrack.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio69011");
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; play, pause and stop need a bound service, while prev and next
		// fall back to moving the local index.
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// Start or resume playback
				if (audioService != null) {
					// Each play click hands the activity's playlist to the service, replacing
					// whatever list it held.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					String intentAction = audioService.getPlayAction();
					Intent intent = new Intent(intentAction,
							null,
							this,
							audioService.getClass());
					// Starts at 0 when there is no playlist; otherwise the playlist's current
					// index is sent unchanged, including -1.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio69011");
				}
			} else if (viewId == R.id.pause) {
				// Pause playback
				if (audioService != null) {
					String intentAction = audioService.getPauseAction();
					Intent intent = new Intent(intentAction,
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				// Stop playback
				if (audioService != null) {
					String intentAction = audioService.getStopAction();
					Intent intent = new Intent(intentAction,
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Go to previous track
				if (isCurrentPlaylistPlaying()) {
					String intentAction = audioService.getPreviousAction();
					Intent intent = new Intent(intentAction,
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Go to next track
				if (isCurrentPlaylistPlaying()) {
					String intentAction = audioService.getNextAction();
					Intent intent = new Intent(intentAction,
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// User clicked the shuffle state indicator icon
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				// The current mode is read through getDefaultPlaylistMode and flipped, for example
				// SEQUENTIAL to SHUFFLE, with a toast naming the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// User clicked the repeat state indicator icon
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
				// missing playlist or mode counts as OFF.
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track position and the group id the action, as set up in
		// onCreateTrackMenu.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 only records the item and shows the progress dialog; onPrepareDialog starts the
		// fetch.
		if (groupId == 6) {
			// Show track info
			if (playlist != null) {
				AudioItem selItem = playlist.getItem(id);
				if (selItem != null) {
					selItem.type.isLiveStream();
					pendingItem = selItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}
		// Groups 1 to 3 set ringtone, notification and alarm sounds, 4 shares, 11 to 19 handle
		// playback and caching; other groups go to the superclass.
		switch (groupId) {
			case 1: {
				// Set selected track as ringtone
				if (ringtoneAllowed) {
					// With write-settings access the storage check follows directly; otherwise the
					// user is first sent to the settings screen.
					if (canWriteSettings()) {
						checkPermissionThenSet(1, id);
					} else {
						askWriteSettingsPermission(1, id);
					}
				}
				break;
			}

			case 2: {
				// Set selected track as notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkPermissionThenSet(2, id);
					} else {
						askWriteSettingsPermission(2, id);
					}
				}
				break;
			}

			case 3: {
				// Set selected track as alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkPermissionThenSet(3, id);
					} else {
						askWriteSettingsPermission(3, id);
					}
				}
				break;
			}

			// Shares the selected track's text through ACTION_SEND, or a toast explains a missing
			// playlist or item.
			case 4: {
				// Share track info
				Intent shareIntent = null;
				if (shareAllowed) {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem selItem = playlist.getItem(id);
						if (selItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							String shareMessage = formatNowPlaying(selItem);
							// An item with neither title nor uri is shared as the app-name
							// message.
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						}
					}
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}

			// Downloads the track through the cache service and hands it a PendingIntent that
			// starts AudioService playing this track when used.
			case 11: {
				// Start downloading selected item and start play service when finished
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(id);
					if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
						// PendingIntent matching ignores extras, so a fresh request code keeps
						// this PLAY intent apart from other pending intents for AudioService with
						// the same action.
						int startCode = IdGenerator.next();
						final Playlist targetList = playlist;
						final String targetId = selItem.title;
						final Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", id);
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
						if (targetList != null) {
							intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", targetList.id);
						}
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX", Radio69011_PlaylistManager.getActionPrefix());
						if (targetId != null && !targetId.isEmpty()) {
							intent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", targetId);
						}
						// The playlist manager's load intent rides along as a pending intent so
						// the service can obtain the playlist itself.
						Intent managerIntent = Radio69011_PlaylistManager.createLoadIntent(this, "Radio69011_playlist.json");
						intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
						// Flag 0 means an existing matching PendingIntent is reused with its old
						// extras.
						PendingIntent pi = PendingIntent.getService(this, startCode, intent, 0);
						if (pi == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound service is called directly; without a binding the same
						// download is started by intent with AUTOPLAY true.
						if (audioCacheService != null) {
							audioCacheService.download(selItem.uri, false, true, pi);
						} else {
							Intent i = new Intent(
									"com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selItem.uri);
							i.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", pi);
							startService(i);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio69011");
					}
				}
				break;
			}

			case 12: {
				// Download selected track
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(id);
					if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
						// Queue the item for download
						if (audioCacheService != null) {
							// Queues the download without autoplay; the intent fallback sets
							// AUTOPLAY to false.
							audioCacheService.queueDownload(selItem.uri);
						} else {
							Intent i = new Intent(
									"com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selItem.uri);
							i.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it the item is left alone.
			case 13: {
				// Cancel download of selected track
				if (playlist != null && audioCacheService != null) {
					AudioItem selItem = playlist.getItem(id);
					if (selItem != null) {
						audioCacheService.cancelDownload(selItem.uri);
					}
				}
				break;
			}

			// Groups 14 and 15 both play the selected position.
			case 14:
			case 15: {
				// Play selected track
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio69011");
				break;
			}

			case 16: {
				// Pause selected track
				if (audioService != null && playlist != null) {
					boolean ours = false;
					Playlist audioPlaylist = audioService.getPlaylist();
					// Pause and stop act only when the service holds this playlist and the
					// selected position is its current track; for any other track the item does
					// nothing.
					if (playlist.isSamePlaylist(audioPlaylist) &&
							playlist.isCurrentIndex(id)) {
						ours = true;
					}
					if (ours) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17: {
				// Stop selected track
				if (audioService != null && playlist != null) {
					boolean ours = false;
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(audioPlaylist) &&
							playlist.isCurrentIndex(id)) {
						ours = true;
					}
					if (ours) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// Resets saved progress to 0; for the current track the player is also released first.
			case 18: {
				// Reset selected track
				if (audioService != null && playlist != null) {
					boolean playlistChanged = false;
					boolean ours = false;
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(audioPlaylist) &&
							playlist.isCurrentIndex(id)) {
						ours = true;
					}
					// Releasing the player before zeroing progress keeps the old position from
					// being written back over the reset.
					if (ours) {
						playlistChanged = true;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
					}
					else if (audioCacheService != null) {
						// A track that is not current needs only its cached progress cleared,
						// which requires the bound cache service.
						playlistChanged = true;
						audioCacheService.setProgress(playlist.getUri(id), 0);
					}
					if (playlistChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached copy through the bound service, or by DELETE intent when it is
			// not bound.
			case 19: {
				// Delete cached copy of selected track
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(id);
					if (selItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(selItem.uri);
						} else {
							Intent i = new Intent(
									"com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", selItem.uri);
							startService(i);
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
	 * Builds the controls, restores saved state, then either requests the playlist from the
	 * manager or builds it from resources, and finally loads the banner and theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio69011_activity_title);
		// The controls stub becomes the radio controls layout; NO_ID keeps the stub's own id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		// Fixed size because row changes do not alter the list's own dimensions.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once per instance; -1 is the unresolved marker.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoPending;
		// Restores everything onSaveInstanceState wrote; these keys must match the ones written
		// there.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means a fetch was under way, so it counts as a pending info
			// dialog.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is shown again straight away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent carries no AutoPlayTrack.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is already loading, the activity waits for its broadcast instead of
		// starting a second load.
		if (!Radio69011_PlaylistManager.isLoading(this)) {
			// isExpandable decides from the track type and file arrays whether the manager handles
			// the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio69011_track_types, R.array.Radio69011_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day-old saved playlist is accepted normally; with an info dialog open or
				// pending, maxAge 0 is passed.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable playlists are built directly from the four resource arrays, with
				// stored shuffle mode, repeat off and the class name as id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio69011/radio_playlist_378077_396765_69011";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio69011_track_files,
						R.array.Radio69011_track_titles,
						R.array.Radio69011_track_descriptions,
						R.array.Radio69011_track_types);
				// The class name as id lets isSamePlaylist recognise this list when the service
				// already holds it.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getDefaultPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start during a load the flags are recomputed; after recreation the
			// restored values stay.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio69011_track_types, R.array.Radio69011_track_files);
			}
			// An expansion in progress shows the refresh progress again.
			if (Radio69011_PlaylistManager.isExpanding(this)) {
				stopRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display service may return no display; rotation then stays -1.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 takes the primary colour from the toolbar theme.
		applyThemeColor(-1);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * Managed dialogs: DIALOG_TRACK_INFO shows the collected info, DIALOG_GET_TRACK_INFO is the
	 * progress dialog whose preparation starts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
				infoBuilder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog by OK or cancel clears showingTrackInfo so it
								// is not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				return infoBuilder.create();
			}

			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task; removeDialog discards
				// the managed dialog so the next show builds a new one.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return dlg;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing enabled the share item is always shown in the toolbar with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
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

		// The refresh item exists only for manager-backed playlists; keeping a reference lets the
		// progress methods act on it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// stopRefreshProgress ran before the menu existed, so it is applied now that the item
			// is there.
			if (startProgressWhenReady) {
				stopRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload finishes the menu and decides the return value.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reloads the banner once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a pending info fetch, drops the service reference and stops the blink before the
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blink runs while playing, so it is stopped here.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Items not handled here, or handled with success set to false, are passed to the superclass
	 * as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					String intentAction = audioService.getStopAction();
					Intent intent = new Intent(intentAction,
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_off:
				// The shuffle items change the mode locally and are still passed to the
				// superclass.
				success = false;
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				success = false;
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat items need a playlist; without one they are passed to the superclass instead.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					success = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					success = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					success = false;
				}
				break;

			// Saves scroll and playback state, asks the manager to expand the list again, and
			// records the refresh event twice, once with a detail and once without.
			case R.id.refresh:
				savePlaybackState();
				reloadPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio69011");
				Analytics.trackEvent("Radio", "Refresh", null);
				break;

			// The service's now-playing text is preferred when it has a track; otherwise the local
			// current item is formatted; an empty result falls back to the app name.
			case R.id.share:
				// Share current track info
				String shareMessage = "";
				// The no_track placeholder is not shared as a title, although a remote uri is
				// still appended.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						// A track is selected. Use track title
						shareMessage = getString(R.string.listening_to,
								title);
					}
					AudioItem selItem = audioService.getCurrentItem();
					if (selItem != null && selItem.isRemote()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += selItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// With no service track, the playlist's own current item is shared when an
					// index is set.
					AudioItem selItem = playlist.getCurrentItem();
					shareMessage = formatNowPlaying(selItem);
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				break;

			default:
				success = false;
				break;
		}
		// Returning the superclass's answer lets it handle items this switch passes on.
		if (!success) {
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	/**
	 * Saves scroll position and playback state whenever the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * The info dialog is filled from the trackInfo fields; the progress dialog starts the fetch
	 * for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Fields are applied only while the dialog is meant to be shown and its view
				// exists.
				if (showingTrackInfo && trackInfoView != null) {
					View view;
					view = trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						TextView textView = (TextView) view;
						// An empty title falls back to the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each optional section has a heading, a divider line and a value view, shown
					// together when the value is non-empty and hidden together otherwise.
					view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					View valueView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							TextView textView = (TextView) valueView;
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					valueView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							TextView textView = (TextView) valueView;
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					valueView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							TextView textView = (TextView) valueView;
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					valueView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							TextView textView = (TextView) valueView;
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					valueView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							TextView textView = (TextView) valueView;
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the text height
							// is known; trackInfoScrollY is 0 for new info and the saved value
							// after recreation.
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
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Chooses the fetch by item kind: live streams use StreamInfoTask, assets use
			// MetadataLoadTask on an asset descriptor, other items use RemoteInfoTask.
			case DIALOG_GET_TRACK_INFO: {
				// A null pendingItem, for example when the fetch already finished, only removes
				// the dialog and logs the case.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams report stream status and listener counts instead of file tags.
					if (item.type.isLiveStream()) {
						// Internet streaming
						if (isNewTrackInfo(item.uri)) {
							// A stream uri equal to lastBadHtml skips the network and shows the
							// empty info at once.
							pendingItem = item;
							StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.LoadListener() {
								@Override
								public void onLoaded(final TrackMetadata2 metadata) {
									// Completion clears the task state, then the main thread
									// removes the progress dialog and shows the result.
									infoTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GET_TRACK_INFO);
												// The empty-info comparison is by identity against
												// the shared instance.
												if (metadata != TrackMetadata2.getEmptyStreamInfo() &&
														metadata != null) {
													// Found valid HTML
													lastBadHtml = null;
												}
												showTrackInfo(item, metadata, null);
											}
										});
									}
								}

								@Override
								public void onError(String url, int code) {
									// Remembering the failing uri stops isNewTrackInfo from
									// fetching it again.
									lastBadHtml = url;
								}
							});
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							// The previously failing stream is shown with the shared empty info,
							// so the shoutcast section stays hidden.
							showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo(), null);
						}
					} else {
						pendingItem = item;
						// Tag results for files arrive through this callback and are shown on the
						// main thread with no stream info.
						MetadataCallback interceptor = new MetadataCallback() {
							@Override
							public void onMetadata(final TrackMetadata metadata) {
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
											showTrackInfo(item, null, metadata);
										}
									});
								}
							}
						};
						// Asset paths are relative to the playlist folder when one is set; for
						// example folder "music" and uri "a.mp3" open "music/a.mp3".
						if (item.isAsset()) {
							MetadataLoadTask task = new MetadataLoadTask(interceptor);
							infoTask = task;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								// A missing asset throws IOException, handled below by showing the
								// info without tags.
								AssetFileDescriptor afd = getAssets().openFd(path);
								AssetFileDescriptor[] params = new AssetFileDescriptor[1];
								params[0] = afd;
								task.execute(params);
							} catch (IOException e) {
								// The fetch ends here, so task state is cleared and the dialog
								// shows only the item's title and description.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata2.getEmptyStreamInfo(), null);
										}
									});
								}
							}
						} else {
							// Other items are read by uri through RemoteInfoTask.
							RemoteInfoTask remoteTask = new RemoteInfoTask(interceptor);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// The dialog is removed from a posted runnable because it is still being
					// prepared at this point.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
					String cat = "Radio";
					String act = "Show Track Info";
					String detail = "Error (AudioItem null)";
					Analytics.trackEvent(cat, act, detail);
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean visible = super.onPrepareOptionsMenu(menu);
		return visible;
	}

	/**
	 * Item ids are the track position and group ids select the action that onContextItemSelected
	 * dispatches on.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Add the track info menu
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track-info dialog; an item lookup that returns null only gets
				// the generic header.
				menu.add(6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with telephony, matching the check in
			// setTrackAs.
			if (ringtoneAllowed && !isPhoneUnavailable()) {
				// Add the 'Set as Ringtone' menu only on devices with telephony
				menu.add(1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				// Add the 'Set as Notification Sound' menu
				menu.add(2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				// Add the 'Set as Alarm Sound' menu
				menu.add(3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				// Add the 'Share' menu
				menu.add(4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone types passed in checkPermissionThenSet; an empty
	 * grantResults array means the request was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingPermissionTrack still holds the track chosen before the prompt.
					setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after every result, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * On return to a stopped screen, a manager-backed playlist is refreshed from the status the
	 * manager saved.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			// EXPANDED leads to a new expansion from resources; SAVED reloads the saved list if it
			// is under a day old.
			PlaylistStatus status = Radio69011_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate restores; the dialog's scroll position is read live while it is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Stored only while a fetch is pending, so onCreate treats its presence as a pending info
		// dialog.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the player type, binds both services if needed, registers the three local
	 * receivers and updates the playback controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		PlayerType localPlayerType = PodcastPreferences.getPlayerType(this);
		this.playerType = localPlayerType;

		// serviceBindRequested is set before binding so a repeated onStart does not bind a second
		// time while waiting for the connection.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev396765.app378077.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE starts the service if it is not running.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// A false result leaves cacheBound false, so onStop does not unbind a connection that
			// was never made.
			cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and
		// resets the field to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =  new IntentFilter("com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the new connection arrives, this uses the service reference kept from an earlier
		// binding, if any.
		updatePlaybackUi();
	}

	/**
	 * Returns true when the service holds the same playlist as this activity, whatever its
	 * playback state; false when either is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioPlaylist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Saves a manager-backed playlist when the manager is idle, then cancels the cache task,
	 * unbinds services, unregisters receivers, drops cached views and stops the progress loop.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// A busy manager is left alone so this save does not overlap a load or expansion.
		if (playlistExpandable) {
			if (!Radio69011_PlaylistManager.isBusy(this)) {
				savePlaylist();
			}
		}
		// cancel(true) makes the task's loop stop at its next isCancelled check and skips
		// onPostExecute.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Either flag may be set, since a bind can be requested without a connection having
		// arrived yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		// Dropping these references makes the next updatePlaybackUi set the title again and the
		// lazy lookups find fresh views.
		trackTitleView = null;
		seekBar = null;
		// Stops the once-per-second position loop posted on the time view.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Collapses the refresh item's action view and clears the pending flag.
		startRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 base colour leaves the controls background unchanged; the title text colour becomes the
	 * new primary colour, with -1 falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int baseColor, int titleTextColor) {
		if (baseColor != -1) {
			toolbarColor = baseColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		int baseTextColor = titleTextColor;
		applyThemeColor(baseTextColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String result = "Radio";
		return result;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String result = "";
		result = getString(R.string.Radio69011_activity_title);
		return result;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by askWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				// Returning from change settings to allow settings
				if (canWriteSettings()) {
					// Retries only when both the ringtone type and the track are still pending.
					if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
						// Settings access allowed. Try to set ringtone again
						checkPermissionThenSet(pendingRequestCode, pendingPermissionTrack);
					}
					// Otherwise do nothing
				} else {
					// Settings access not allowed
					pendingRequestCode = -1;
					pendingPermissionTrack = -1;
				}
				break;

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns the analytics event name for this activity type.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources
	 */
	private void reloadPlaylist() {
		// Puts a template playlist (path, id, modes) in the manager's shared slot, then asks it to
		// expand the resource arrays; the result arrives as PLAYLIST_EXPANDED.
		Intent i = new Intent(
				"com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio69011_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio69011/radio_playlist_378077_396765_69011";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getDefaultPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The template must be in the shared slot before the service starts, since the manager
		// reads it from there.
		Radio69011_PlaylistManager.setSharedPlaylist(builder.build());
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69011_track_files);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69011_track_titles);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69011_track_descriptions);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69011_track_types);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69011_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// call savePlaylist.
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// Expands the refresh item's action view, or flags it for onCreateOptionsMenu when the
		// menu is not built yet.
		stopRefreshProgress();
	}

	/**
	 * Shows the current playlist in the track list and starts pending auto play
	 */
	private void refreshPlaylistView() {
		// Called before the views exist only in theory; a missing list view makes it a no-op.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and then only given the new playlist, so scroll position and
		// listeners survive reloads.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69011);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the first fully visible row stored by savePlaybackState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		// Pending auto-play runs only when both the playlist and the service are present;
		// otherwise the request stays for the service connection.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback restarts only if the service is stopped or paused on another list; a
				// service paused on this list is not resumed.
				boolean restartPlayback = audioService.isStopped() || (audioService.isPaused() && !ours);
				if (restartPlayback) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				// autoPlayFirst plays track 0 under the same restart rule and is consumed below
				// either way.
				boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean restartPlayback = audioService.isStopped() || (audioService.isPaused() && !ours);
				if (restartPlayback) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * One named preferences file holds the shuffle and repeat modes used by this activity.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Resolves the shuffle mode from preferences first, then the activity's playlist, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		// The stored text must be a ShuffleMode constant name, as setPlaylistMode writes it.
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		// Without a stored mode the playlist's own mode is returned as is, even when that field is
		// null.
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
	 * Stores the first fully visible row and the playlist's playback state and current index in
	 * the activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as row 0.
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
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
	 * True only when the telephony service exists and reports PHONE_TYPE_NONE; a missing service
	 * counts as phone available.
	 */
	private boolean isPhoneUnavailable() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * With the refresh item present its action view is expanded; without it startProgressWhenReady
	 * stays true so onCreateOptionsMenu repeats the call.
	 */
	protected void stopRefreshProgress() {
		boolean refresh = true;
		if (refreshMenuItem != null) {
			refresh = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = refresh;
	}

	/**
	 * Collapses the refresh item's action view, if any, and clears the pending flag.
	 */
	protected void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates title, time text, progress loop and buttons, but only when the service holds this
	 * playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only after the view reference was dropped,
				// as playTrack and onStop do.
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				final int TIME_UPDATE_SPEED = 1000;	// Time interval in milliseconds for updating the
				// current position display

				// Get current playback position of the stream
				int position = audioService.getPosition();
				String timeText = "0:00";
				if (position != -1) {
					timeText = TimeFormatter.format(position);
				}
				setTimeText(timeText);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing before posting keeps a single position loop running when this
						// method runs repeatedly.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, TIME_UPDATE_SPEED);
					}
				}
			} else {
				setTimeText("0:00");
			}
			// updatePlayPauseButtons repeats the playlist check, so the buttons follow the
			// service's playing state here.
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Makes index current, hands the playlist to the service and starts it with a PLAY intent for
	 * that index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The local index moves even when the service is not bound, so the list row is still
			// selected.
			playlist.setCurrentIndex(index);
		}
		// The adapter's item at index must exist; a missing adapter or item sends nothing to the
		// service.
		AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (audioAdapter != null) {
			item = (AudioItem) audioAdapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			String intentAction = audioService.getPlayAction();
			Intent intent = new Intent(intentAction,
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the title view makes the next updatePlaybackUi fetch the new track's title.
			trackTitleView = null;
			// Without a binding the same intent is used to bind, and onServiceConnected refreshes
			// the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Records the text in statusText so it can be saved and compared, then shows it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Puts the current playlist in the manager's shared slot and asks it to write the JSON file;
	 * PLAYLIST_SAVED needs no handling.
	 */
	private void savePlaylist() {
		Intent i = new Intent(
				"com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.action.SAVE",
				null,
				this,
				Radio69011_PlaylistManager.class);
		i.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio69011_playlist.json");
		Radio69011_PlaylistManager.setSharedPlaylist(playlist);
		startService(i);
	}

	/**
	 * Reconciles each track's cache record with storage and with the service's current track on a
	 * background thread, then redraws the list if anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		Radio69011 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Fields are read once so the loop works on one playlist and service even if the
			// activity replaces them.
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
			boolean playlistChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// A read-only mount still counts, since files are only checked for existence here.
				boolean mountAllowed = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				// With a service, playback states are corrected too; without one only the stored
				// file checks run.
				if (currentService != null) {
					boolean ours = currentPlaylist.isSamePlaylist(currentService.getPlaylist());
					AudioItem item;
					// When the service holds another list, the ours checks below keep any track
					// from being treated as current.
					if (ours) {
						item = currentService.getCurrentItem();
					} else {
						item = AudioItem.empty();
					}
					int trackCount = currentPlaylist.size();
					// The loop checks isCancelled on each track so onStop can end it early.
					for (int i = 0; i < trackCount && isCancelled() == false; i++) {
						AudioItem selItem = currentPlaylist.getItem(i);
						if (selItem != null) {
							String url = selItem.uri;
							boolean itemIsCurrent = selItem.isSameAs(item);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A track marked cached whose file is gone, or whose storage is
								// unmounted, is marked not cached.
								if (cacheItem.cached) {
									if (!(mountAllowed && activity.cachedFileExists(cacheItem.fileName))) {
										// Cached file does not exist
										activity.audioCacheService.setItemCached(url, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is marked cached when its file exists,
									// otherwise its state is reset to NONE.
									if (mountAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										// File has been downloaded
										activity.audioCacheService.setItemCached(url, true);
									} else {
										// Cached file does not exist
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								// Queued downloads are started again when downloads are allowed; a
								// PLAYING or STREAMING record for a track that is not the
								// service's current one is set to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (selItem.isDownloadable() && !selItem.type.isLiveStream()) {
										// Start processing download immediately
										activity.audioCacheService.queueDownload(selItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!ours || !itemIsCurrent)) {
									// Playback was interrupted
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							// The service's current track takes STREAMING, PLAYING or PAUSED from
							// the service; a stopped service writes nothing.
							if (ours && itemIsCurrent) {
								CacheItem.CacheState state = null;
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (currentService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								if (state != null) {
									activity.audioCacheService.setItemStatus(url, state);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// No service: only the cached-file checks run, and playback states stay as
					// stored.
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && isCancelled() == false; i++) {
						AudioItem selItem = currentPlaylist.getItem(i);
						if (selItem != null) {
							String url = selItem.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(mountAllowed && activity.cachedFileExists(cacheItem.fileName))) {
										// Cached file does not exist
										activity.audioCacheService.setItemCached(url, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (mountAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										// File has been downloaded
										activity.audioCacheService.setItemCached(url, true);
									} else {
										// Cached file does not exist
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// True tells onPostExecute that at least one record changed.
			Boolean result = new Boolean(playlistChanged);
			return result;
		}

		/**
		 * Runs on the main thread; a cancelled task does not touch the views.
		 */
		@Override
		protected void onPostExecute(Boolean playlistChanged) {
			if (!isCancelled()) {
				if (playlistChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, then updates controls for
	 * state, position, title text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying() == false) {
				return;
			}
			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of an AudioService.PlaybackState constant,
				// since valueOf is applied directly.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Playing starts the blink and shows pause; updatePlaybackUi restarts the
					// position loop.
					case Playing: {
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused stops the blink and leaves the time visible and steady.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						if (timeCurrentView != null) {
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Preparing takes the new title from the service and resets the time to 0:00
					// before playback begins.
					case Preparing: {
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					// Stopped resets the seek bar and time and starts the blink; a title other
					// than the no_track text is cleared.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}
				// Row states depend on playback state, so the list redraws after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				// The service sends the position as SEEK_POSITION, defaulting to 0 when absent.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = getTrackInfoKey(position);
					setTimeText(timeText);
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					String timeText = getTrackInfoKey(position);
					setTimeText(timeText);
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and the title is not
				// the no_track text; an empty text becomes no_track.
				if (title != null && title.length() != 0) {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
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

	/**
	 * Reacts to playlist manager results: loaded and expanded lists replace the activity's
	 * playlist, a missing saved list triggers expansion, and errors can collapse the refresh item.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded list replaces the activity's playlist, takes repeat OFF and the stored
			// shuffle mode, is synced and redrawn, then saved back.
			if ("com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// ours is true only when a service exists and holds no playlist or the same one,
				// so audioService is non-null wherever ours is used.
				boolean ours = false;

				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						// No playlist, or same list is playing
						ours = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				// The manager leaves its result in the shared slot; a null slot changes nothing.
				Playlist loadedPlaylist = Radio69011_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing runs before the list is redrawn so the current index copied from the
					// service is what the rows show.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					// A service with no playlist or this one receives the new instance directly.
					if (ours) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
							if (timeCurrentView != null) {
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			} else if ("com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is built again from the resource arrays.
				reloadPlaylist();
			} else if ("com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED without saving, since the expand request already
				// asked the manager to save.
				boolean ours = false;

				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						// No playlist, or same list is playing
						ours = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist loadedPlaylist = Radio69011_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (ours) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Collapses the refresh item whether or not a list arrived.
				startRefreshProgress();
			} else if (!"com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev396765.app378077.Radio69011.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED needs no action; only ERROR broadcasts reach this status switch.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						// Only an expansion error collapses the refresh item; load and save errors
						// change nothing on screen.
						case ERROR_EXPANDING:
							startRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
