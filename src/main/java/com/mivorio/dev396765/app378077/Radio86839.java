/*
 * Shows a list of radio tracks and streams and drives their playback through a bound audio
 * service, with a second bound cache service that tracks download and playback state per item.
 * onCreate either builds the playlist directly from resource arrays or asks the playlist manager
 * service to load or expand it, and the result comes back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes each of these steps, so the two methods must stay paired. When the audio service
 * connects, the screen and the service agree on one playlist instance and any pending auto-play
 * runs. Row context menus lead to track info dialogs, sharing, download and cache actions, and a
 * permission chain for setting ringtone, notification and alarm sounds.
 */
package com.mivorio.dev396765.app378077;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.SharedPreferences.Editor;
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

/**
 * The activity is its own click listener for the control buttons and also the adapter's track
 * click and menu listener; setupTrackList passes this instance to the adapter for all three roles.
 */
public class Radio86839 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	private static boolean initialized = true;
	/**
	 * Shared across instances and used only by isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo, and the share fallbacks use it to
	 * name the app.
	 */
	int appTitleRes = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Read by isNewBadHtml to compare against a stream path, and carried across recreation under
	 * the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	// The RecyclerView is a list view. The RecyclerView.Adapter in this class gets data from our playlist and feeds it to it.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Together with pendingTrackIndex, holds a ringtone, notification or alarm request (type 1, 2
	 * or 3) while the permission dialog or the system settings screen is open. -1 means nothing is
	 * pending, and every exit path resets both fields together.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu replays the spinner once refreshItem is available.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * serviceBinding is set when bindService is called and serviceBound only in
	 * onServiceConnected. onStop unbinds when either flag is set, so a bind that is still in
	 * flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * onServiceConnected and setupTrackList finds both the service and the playlist ready consumes
	 * it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private Playlist playlist;
	// Variables for the track information display
	private View trackInfoView;
	/**
	 * Item whose info is being fetched for progress dialog 3. It is cleared when showTrackInfo
	 * takes over or the fetch fails or is cancelled, and it is saved in instance state so that a
	 * recreated activity forces a playlist reload.
	 */
	AudioItem getTrackInfoItem;
	/**
	 * The track info fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
	 * saved and restored by onSaveInstanceState and onCreate.
	 */
	String trackTitle;
	String trackShoutcast;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackDescription;
	/**
	 * True while dialog 2 should show content; onPrepareDialog leaves the dialog untouched when
	 * this is false.
	 */
	boolean showingTrackInfo;
	TrackInfoTask2 trackInfoTask;
	/**
	 * Vertical scroll of the info dialog; captured in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			usesAudioCache();
		}

	}

	/**
	 * Background pass that brings each playlist item's cache record into line with storage
	 * availability and with what the audio service is playing now. It returns whether any record
	 * changed, so the UI thread can redraw the list once. The activity field must be set before
	 * execute, as cacheServiceConnection does, because doInBackground reads it straight away.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio86839 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] paramsObjects) {

			// Collects whether any record was written, so that onPostExecute redraws the list only
			// when something changed.
			boolean changed = false;

			// The playlist and service are read once here, so the scan keeps using the same
			// objects even if the activity replaces its fields during the loop.
			Playlist list = activity.playlist;
			AudioService currentService = activity.audioService;
			if (list != null && activity.cacheService != null) {

				String storageState = Environment.getExternalStorageState();
				// Storage counts as readable when it is mounted either read-write or read-only.
				boolean isReadable = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (currentService != null) {

					boolean isPlayingPlaylist = list.isSamePlaylist(currentService.getPlaylist());

					AudioItem currentItem;
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() rather than the service's current item.
					if (isPlayingPlaylist) {
						currentItem = currentService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int len = list.size();

					for (int i = 0; i < len; i++) {

						// Checked on each item so that the cancel(true) from onStop stops the scan
						// between items.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = list.getItem(i);

						if (audioItem != null) {

							String itemPath = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							// Only items that have a cache record are reconciled here; items
							// without one go straight to the playback check below.
							if (activity.cacheService.hasItem(itemPath)) {

								CacheItem cacheItem = activity.cacheService.getCacheItem(itemPath);

								// A cached flag is kept only while storage is readable and while
								// the cached file still exists. A finished download becomes cached
								// under the same conditions and is reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!isReadable || !activity.isInCacheWithFile(cacheItem.fileName)) {
										activity.cacheService.setItemCached(itemPath, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									if (isReadable && activity.isInCacheWithFile(cacheItem.fileName)) {
										activity.cacheService.setItemCached(itemPath, true);
									} else {
										// Cached file is not OK, revert to normal state
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// The state comes from the record fetched above, before this
								// iteration's own updates.
								CacheItem.CacheState state = cacheItem.state;

								// A queued item is handed back to the download queue only when the
								// network allows downloads and the item is a downloadable,
								// non-live track. When downloads are not allowed, the item falls
								// to the else branch, which only changes PLAYING and STREAMING
								// states.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {

									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else {
									// Stale playing marks are cleared. For example, if the service
									// moved from item 2 to item 3, item 2 still reads PLAYING and
									// becomes STOPPED here, while item 3 gets its fresh state in
									// the block below.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!isPlayingPlaylist || !isCurrentItem) {
											activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The service's current item takes its state from the service:
							// STREAMING or PLAYING while it plays, PAUSED while paused, and
							// unchanged in any other state. The status is set even when the item
							// has no cache record.
							if (isPlayingPlaylist && isCurrentItem) {

								if (currentService.isPlaying()) {

									if (currentService.isStreaming()) {
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (currentService.isPaused()) {

									activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file and storage checks run, and no
					// playback states are touched.
					int len = list.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = list.getItem(i);
						if (audioItem != null) {
							String itemPath = audioItem.uri;
							if (activity.cacheService.hasItem(itemPath)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemPath);
								if (cacheItem.cached) {
									if (!isReadable || !activity.isInCacheWithFile(cacheItem.fileName)) {
										activity.cacheService.setItemCached(itemPath, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isReadable && activity.isInCacheWithFile(cacheItem.fileName)) {
										activity.cacheService.setItemCached(itemPath, true);
									} else {
										// Revert to normal state.
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// The flag is boxed because the untyped AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object changedObj) {

			// onPostExecute runs on the UI thread. A cancelled task, or a scan that changed
			// nothing, leaves the list alone.
			Boolean changed = (Boolean) changedObj;

			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private PlayerType playerMode = PlayerType.STREAM;
	private MenuItem refreshItem;
	private boolean retainedInstance;
	private Toast toast = null;
	private int accentColor = 0xdfffffff;
	private int secondaryAccentColor = 0xdfffffff;
	private int toolbarColor;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean blinkState = false;
	/**
	 * Created on the activity's thread; showTrackInfo and the info loading code post their UI work
	 * through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * cacheBound becomes true either from the result of bindService in onStart or in
	 * onServiceConnected, and it decides whether onStop unbinds.
	 */
	private TrackInfoTask cacheLoadTask;
	private boolean cacheBound;

	// Toggles the time display on and off while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// The blink flips visibility on each tick. blinkState starts false, so the first tick
			// hides the time and the next one shows it again.
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Every broadcast is ignored unless the service's playlist is this screen's playlist, so
	 * playback started from another playlist does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingOurPlaylist())
				return;

			if ("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws for a state name it does not know, and also when the extra
				// is missing and stateName is null.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState) {
				// Paused shows the play button and starts blinking the time display.
				case Paused:

					updatePlayPauseButtons(false);

					if (blinkController != null) {
						blinkController.start();
					}
					break;
				// Stopped resets the seek bar and time to 0:00. The time view is made visible
				// again because a blink may have left it hidden.
				case Stopped:

					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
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

					// The title is blanked unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:

					// refreshPlaybackUi restarts the one-second position poll for the new
					// playback.
					supportsSeeking();
					hasTimeDisplay();
					refreshPlaybackUi();

					updatePlayPauseButtons(true);

					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// While a track is preparing, the pause control is already shown and the position
				// is reset, so the UI looks like playback has started.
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
				default:
					break;
				}

				// Every state change redraws all rows so that the per-row state marks follow the
				// service. recyclerView is set in onCreate and is used here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra goes both to the seek bar and, through TimeFormatter, to the
				// time text; a missing extra counts as 0.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					hasTimeDisplay();
					int pos = intent.getIntExtra("com.mivorio.dev396765.app378077.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.NOW_PLAYING_TEXT");

				// An empty or missing text shows the no-track string. While the service is stopped
				// and the title shows something other than that string, the new text is replaced
				// by "". For example, with the service stopped and the title showing "Station A",
				// an update to "Station B" blanks the title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev396765.app378077.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app378077.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Builds share text in the form title (album, artist, year), leaving out missing parts and any
	 * separators they would need. For example, title "Morning", artist "Band" and year "1999" with
	 * no album give "Morning (Band, 1999)". Remote items get a space and their uri appended, and
	 * an item without a title uses its uri alone. The result is wrapped in the listening_to
	 * string, and "" comes back when there is nothing to say.
	 */
	private String describeNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text = text + item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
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

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. Later steps check audioService for
			// null, so a reference that yields nothing only skips the playlist handover.
			ServiceBinder typedBinder = (ServiceBinder) binder;
			audioService = (AudioService) typedBinder.serviceRef.get();
			serviceBound = true;

			hasTimeDisplay();
			refreshPlaybackUi();

			if (audioService != null && isPlayingOurPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			// If the service already holds a non-empty playlist that is the same as ours, the
			// screen adopts the service's instance so both share the same current index and state.
			// If the service holds nothing, it receives our playlist. If it holds a different
			// non-empty playlist, nothing is handed over.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(usesAudioCache());
						usesAudioCache();

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(usesAudioCache());
				}

				usesAudioCache();

				// Pending auto-play runs once: the specific track from the intent first, otherwise
				// track 0 when autoPlayPending is set.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Sets the cache file names, asks the service to load them, then starts a fresh sync
			// task. A reconnect starts another task, and onStop cancels only the one held in
			// cacheSyncTask.
			ServiceBinder typedBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) typedBinder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Radio86839_cache.dat");
			usesAudioCache();
			cacheSyncTask = new CacheSyncTask();
			// The activity must be assigned before execute, because doInBackground reads
			// activity.playlist immediately.
			cacheSyncTask.activity = Radio86839.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoadTask = null;
			usesAudioCache();
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist. It is also true when the service has no playlist at
				// all.
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// A newly loaded list always starts with repeat off and takes its shuffle mode
				// from getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Radio86839_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {

					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters here: the service first gets the list with its current index
					// carried over, then the adapter is rebuilt, then the list is written back to
					// the playlist file.
					syncServicePlaylist(playlist);
					setupTrackList();
					savePlaylistToFile();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					supportsSeeking();
					hasTimeDisplay();
					refreshPlaybackUi();

					if (audioService != null && isPlayingOurPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}

					usesAudioCache();
				}
			} else if ("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// When no saved playlist could be loaded, the list is expanded from resources
				// instead, and refreshPlaylist shows the spinner meanwhile.
				refreshPlaylist();

			} else if ("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handling as PLAYLIST_LOADED, except there is no save here, because the
				// expand request asked the manager to save after expanding. The spinner is hidden
				// even when no playlist came back.
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Radio86839_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					usesAudioCache();
				}

				hideRefreshSpinner();

			} else if ("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expansion error hides the spinner; the other statuses are accepted
					// and ignored. valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Polls the service position once a second and reposts itself on the seek bar, or on the time
	 * view when there is no seek bar, only while the service is playing. A position of -1 shows
	 * 0:00. refreshPlaybackUi removes pending runs before posting, which keeps one chain of polls
	 * alive at a time.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					hasTimeDisplay();
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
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

	/**
	 * Fixed feature answers for this screen: no seeking, a time display, now-playing text, and no
	 * audio cache use.
	 */
	private static boolean supportsSeeking() {
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean usesAudioCache() {
		return false;
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// Callers assign the playlist field before calling, so this checks whether the
				// service's list differs in content from the new one. If it does, and both are the
				// same playlist, the current position is carried over.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						// A service playing a different playlist keeps it; the new list is not
						// handed over.
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// The service's index is kept while it still points at the service's current
					// item. Otherwise the item is searched for in the new list, first as an item
					// and then by uri. For example, if the current track moved from position 4 to
					// position 2, indexOf finds 2. An index that stays -1 leaves the new list's
					// own index alone.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, so rows show
				// the real state straight away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The playlist travels through the manager's static setter before the SAVE request starts; the
	 * intent itself carries only the file name.
	 */
	private void savePlaylistToFile() {

		Intent svcIntent = new Intent("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.action.SAVE", null, this,
				Radio86839_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86839_playlist.json");

		Radio86839_PlaylistManager.setCurrentPlaylist(playlist);

		startService(svcIntent);

	}

	@Override
	public final void onTrackClick(int itemPos) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (itemPos < 0) {
			return;
		}

		playTrackAt(itemPos);

		// Analytics
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio86839");
	}

	/**
	 * Shuffle mode ("PLAYLIST_MODE") and repeat mode ("REPEAT_MODE") are stored in this private
	 * preferences file.
	 */
	private SharedPreferences getPlaybackPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app378077.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The stored preference wins. Without one, the current playlist's mode is used, then the
	 * service's mode, and SEQUENTIAL only when neither exists. An unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String stored = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's state name and current index. commit writes synchronously so the values are there
	 * for setupTrackList.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", pos);
					if (playlist != null) {
						String stateName = playlist.playbackState.name();
						prefsEditor.putString("playerState", stateName);
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Installs an empty playlist description (path, modes, id) as the manager's current playlist
	 * before the EXPAND request. The manager gets the ids of the file, title, description and type
	 * arrays and is asked to save the result afterwards. The reply comes as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void refreshPlaylist() {
		Intent svcIntent = new Intent("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio86839_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio86839/radio_playlist_378077_396765_86839";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio86839_PlaylistManager.setCurrentPlaylist(builder.build());
		svcIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio86839_track_files);
		svcIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio86839_track_titles);
		svcIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio86839_track_descriptions);
		svcIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio86839_track_types);
		svcIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86839_playlist.json");
		svcIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svcIntent);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll row. With the service ready, a pending track plays only when the service is stopped,
	 * or paused on a different playlist, so playback of this list is never interrupted. For
	 * example, with the service paused on this same list, nothing plays but autoPlayTrack is still
	 * cleared.
	 */
	private void setupTrackList() {

		if (recyclerView == null) {
			return;
		}

		// Setup the adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86839));
		} else {

			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPos);
			}
		}

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (!autoPlayPending) {

				// Nothing is pending, so the flag reset below is skipped.
				return;
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}

	}

	/**
	 * Keeps the request in the pending fields and explains the need for the write-settings
	 * permission. The positive button opens the system screen for this package with request code
	 * 50, which onActivityResult handles; the negative button or a cancel clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestType, int audioItemIndex) {

		pendingRequestType = requestType;
		pendingTrackIndex = audioItemIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev396765.app378077"));
					startActivityForResult(intent, 50);
					break;
				}
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	/**
	 * The menu group encodes the action and the item id encodes the row position;
	 * onContextItemSelected decodes both. The info entry needs a non-null item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int itemPos) {

		if (playlist != null && playlist.isValidIndex(itemPos)) {
			AudioItem audioItem = playlist.getItem(itemPos);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, itemPos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, itemPos, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, itemPos, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, itemPos, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, itemPos, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Takes the cache file name recorded for an item and checks that the file at the cache
	 * service's path for it exists. It returns false without a cache service or for a null or
	 * empty name.
	 */
	private boolean isInCacheWithFile(String itemPath) {
		return cacheService != null && itemPath != null && itemPath.length() > 0
				&& new File(cacheService.getCachedPath(itemPath)).exists();
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {

		String eventLabel = "Radio";

		String lower = eventLabel.toLowerCase();
		lower = lower + "_event";

		return lower;

	}

	/**
	 * True for any non-null path other than lastBadHtml; a null path gives false.
	 */
	private boolean isNewBadHtml(String itemPath) {
		return itemPath != null && !itemPath.equals(lastBadHtml);
	}

	/**
	 * May be reached from a background task's callback, so it clears the task references at once
	 * and posts the UI work to the handler. There, it closes progress dialog 3, builds the title
	 * and listener statistics, and opens dialog 2. Statistics appear only when metadata is present
	 * and is not the shared empty instance, which is compared by identity.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {

		trackInfoTask = null;
		getTrackInfoItem = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					String info = "";

					if (metadata != null && metadata != TrackMetadata2.getEmptyStreamInfo()) {

						String newLine = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							// A non-empty song title goes below the item title after two line
							// separators.
							trackTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						info += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						info += newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						info += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						info += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						info += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = item.title;
					}

					trackShoutcast = info;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio86839.this.showDialog(2);

					// This label feeds only the analytics event; it does not change the dialog.
					String result = "Invalid 7.html";
					if (isNewBadHtml(item.uri)) {
						result = "Valid 7.html";
					}

					Analytics.trackEvent("Radio", "Show Track Info", result);
				}
			});
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request for onCreateOptionsMenu to replay.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			this.progressPending = false;
		} else {
			progressPending = true;
		}

	}

	private void hideRefreshSpinner() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;

	}

	/**
	 * Acts only while the service plays this screen's playlist. The title is read from the service
	 * only when trackTitleView is null, as it is after playTrackAt or onStop. While playing, any
	 * pending poll is removed and a new one starts a second later.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingOurPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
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
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same playlist.
	 */
	private boolean isPlayingOurPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(svcPlaylist)) {
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	/**
	 * The request code equals the request type (1, 2 or 3), so onRequestPermissionsResult can map
	 * the grant back to a sound type. When storage access is already granted, the sound is set at
	 * once and the pending fields are cleared.
	 */
	private void requestStoragePermissionAndSet(int requestType, int audioItemIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = audioItemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// The rationale dialog asks with the stored pendingRequestType,
								// because the dialog callback only runs after this method has
								// returned.
								ActivityCompat.requestPermissions(Radio86839.this,
									permissions, pendingRequestType);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this,
					permissions, requestType);
			}
		} else {
			switch (requestType) {
			case 1:
				setMediaAsRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setMediaAsRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setMediaAsRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream, and, for a ringtone, that telephony is present. The first failure
	 * shows a toast and stops; otherwise SetRingtoneService gets the item, the playlist folder and
	 * the type.
	 */
	private void setMediaAsRingtone(int itemPos, int type) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemPos)) {
					audioItem = playlist.getItem(itemPos);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent svcIntent = new Intent(this, SetRingtoneService.class);
					svcIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_ITEM", audioItem);
					svcIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					svcIntent.putExtra("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_TYPE", type);
					startService(svcIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeName(int type) {
		int nameRes;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameRes = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted; callers pass nothing else.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameRes);
	}

	private boolean canWriteSettings() {
		boolean ret = false;
		// Before Android M, no runtime write-settings permission exists, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = android.provider.Settings.System.canWrite(this);
		} else {
			ret = true;
		}
		return ret;
	}

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);

		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setMessage(message)
				.setPositiveButton(R.string.ok_button, listener)
				.setNegativeButton(R.string.cancel_button, listener)
				.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		// Request 50 returns from the write-settings screen. The permission is checked again, and
		// the chain continues to the storage step only when both pending values are still set. The
		// base class is always called.
		if (requestCode == 50) {
			if (canWriteSettings()) {

				if (pendingRequestType != -1 && pendingTrackIndex != -1) {

					requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
				}
			} else {

				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending fields are cleared for every request code, including codes passed to the
		// base class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the row position set in onCreateTrackMenu; -1 means no row, so the base
		// class handles it.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
		// Group 6 records the item and shows progress dialog 3; onPrepareDialog then starts the
		// fetch.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					getTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		// Groups 1 to 3 go through the write-settings check first and then the storage permission
		// step, both of which end in setMediaAsRingtone.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			return true;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			return true;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			return true;
		// Shares the item's description, or an app-name message when the description is empty.
		// Missing playlists or items show a toast instead.
		case 4:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(index);
					if (selItem != null) {
						String text = describeNowPlaying(selItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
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
				}
			}
			return true;
		// Download-then-play. The PLAY intent for this row becomes a PendingIntent that fires
		// after the download, together with a PendingIntent that reloads the playlist file. Each
		// gets a fresh request code from IdGenerator, so Android does not merge them with earlier
		// PendingIntents that have equal intents.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev396765.app378077.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_MANAGER_PREFIX",
							Radio86839_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev396765.app378077.extra.TITLE", title);
					}
					Intent loadIntent = Radio86839_PlaylistManager.createLoadIntent(this, "Radio86839_playlist.json");
					playIntent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// The bound cache service is used directly; without it, the same download
					// request goes out as a DOWNLOAD intent to AudioCacheService.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, playPendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio86839");
				}
			}
			return true;
		// Queues the download without auto-play, directly or through a DOWNLOAD intent with
		// AUTOPLAY set to false.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.mivorio.dev396765.app378077.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
		// Cancelling needs the bound cache service; without it, nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio86839");
			return true;
		// Pause and stop (groups 16 and 17) act only when the row is the current track of the
		// playlist the service is playing.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		// Resets the saved progress of the row to 0. If the row is the service's current track,
		// the player is also released. The list is redrawn only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.releasePlayer();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the cached file, directly or through a DELETE intent when the cache service is
		// not bound.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev396765.app378077.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {

		// Delegates to the shared checker with the "material" key.
		boolean themeAllowed = parentChecker.isReachable(this, "material");
		return themeAllowed;

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio86839_activity_title);

		// Inflates the radio controls into the music_controls stub. With NO_ID, the inflated
		// layout keeps whatever id its own root declares.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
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

		// The list view is assumed to exist; several methods later use recyclerView without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleRes == -1) {
			appTitleRes = AppInfo.getAppNameResId(this);
		}

		// forceRefresh becomes true when the track info dialog was showing or a fetch was in
		// progress. It forces a load with a max age of 0 instead of one day.
		boolean forceRefresh = false;
		if (savedInstanceState != null) {
			forceRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = forceRefresh;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			getTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (getTrackInfoItem != null) {
				forceRefresh = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored status text goes back into the title view right away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {

			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 starts off disabled; only an explicit AutoPlayTrack index triggers
		// playback.
		autoPlayPending = false;

		// When the manager is not busy loading, an expandable playlist is loaded from its saved
		// file, with the answer arriving as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Other
		// playlists are built directly from the resource arrays. While the manager is still
		// loading, this screen waits for its broadcast and restores the flags only on a fresh
		// start.
		if (!Radio86839_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86839_track_types,
					R.array.Radio86839_track_files);
			if (playlistExpandable) {

				refreshNeeded = true;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before
				// widening to long.
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || forceRefresh) {
					maxAge = 0L;
				}
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio86839/radio_playlist_378077_396765_86839";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio86839_track_files,
						R.array.Radio86839_track_titles, R.array.Radio86839_track_descriptions,
						R.array.Radio86839_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				setupTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio86839_track_types,
						R.array.Radio86839_track_files);
			}
			if (Radio86839_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog can fill it;
	 * closing it either way clears showingTrackInfo. Dialog 3 is the indeterminate progress
	 * dialog. Cancelling it stops a running fetch and removes the dialog, but it acts only when a
	 * task exists.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder d = new android.support.v7.app.AlertDialog.Builder(this);
			d.setTitle(R.string.track_info_dialog_title)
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
					});
			dialog = d.create();
			break;
		}
		case 3: {
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					TrackInfoTask2 task = trackInfoTask;
					if (task != null) {
						task.cancel(true);
						trackInfoTask = null;
						getTrackInfoItem = null;
						Radio86839.this.removeDialog(3);
					}
				}
			});
			dialog = d;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Does nothing when no info is due or the view was never inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView titleText = null;
			titleText = (TextView) (trackInfoView.findViewById(R.id.title_text));
			if (titleText != null) {
				String title = null;
				if (trackTitle != null && trackTitle.length() > 0) {
					title = trackTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				titleText.setText(title);
			}
			View artistHeading = null;
			View artistLine = null;
			TextView artistText = null;
			artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			artistLine = trackInfoView.findViewById(R.id.artist_line);
			artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, statistics, description) shows its heading, line
			// and text only when the value is non-empty and hides all three otherwise.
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
			View albumHeading = null;
			View albumLine = null;
			TextView albumText = null;
			albumHeading = trackInfoView.findViewById(R.id.album_heading);
			albumLine = trackInfoView.findViewById(R.id.album_line);
			albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is restored in a posted runnable, after layout, because
						// scrolling before layout has no measured content to move through. It is
						// restored only when the description section is shown.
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

			break;
		}
		// Runs each time dialog 3 is shown and starts a fresh fetch. A live stream starts a stream
		// info task unless its path equals lastBadHtml, in which case empty info is shown at once.
		// Other items read metadata from an asset file or from their remote uri, and a null item
		// only gives an error toast.
		case 3:
			AudioItem trackInfoItem = getTrackInfoItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					String itemPath = trackInfoItem.uri;
					if (isNewBadHtml(itemPath)) {

						getTrackInfoItem = trackInfoItem;
						Radio86839LoadListener callback = new Radio86839LoadListener(this, trackInfoItem);
						StreamInfoTask trackInfoTaskLocal = new StreamInfoTask(callback);
						trackInfoTask = trackInfoTaskLocal;
						trackInfoTaskLocal.execute(new String[] { itemPath });
					} else {

						TrackMetadata2 metadata = TrackMetadata2.getEmptyStreamInfo();
						showTrackInfo(trackInfoItem, metadata);
					}
				} else {

					getTrackInfoItem = trackInfoItem;
					Radio86839MetadataCallback callback = new Radio86839MetadataCallback(this, trackInfoItem);

					if (trackInfoItem.isAsset()) {

						MetadataLoadTask trackInfoTaskLocal = new MetadataLoadTask(callback);
						trackInfoTask = trackInfoTaskLocal;

						try {
							String itemPath = trackInfoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An asset path gets the playlist folder in front when the folder is
							// set; for example, folder "sounds" and uri "a.mp3" open
							// "sounds/a.mp3".
							if (folder != null && !"".equals(folder)) {
								itemPath = folder + "/" + itemPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(itemPath);
							trackInfoTaskLocal.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {

							e.printStackTrace();
							trackInfoTask = null;
							getTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Radio86839ErrorRunnable(this, trackInfoItem));
							}
						}
					} else {

						RemoteInfoTask trackInfoTaskLocal = new RemoteInfoTask(callback);
						trackInfoTask = trackInfoTaskLocal;
						trackInfoTaskLocal.execute(new String[] { trackInfoItem.uri });
					}
				}
			} else {

				if (handler != null) {
					handler.post(new Radio86839ToastRunnable(this));
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {

		// A toolbar color of -1 means none; only real colors repaint the controls bar.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);

	}

	/**
	 * A text color of -1 takes the accent from the toolbar theme; any other value is used as the
	 * accent directly. The secondary accent is derived from the theme when one resolves, and the
	 * accent tints the play, pause and stop icons and the title and time text.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int baseTextColor = ThemeUtils.getThemeStyle(this, themeId);
				textColor = ThemeUtils.getPrimaryColor(baseTextColor);
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		secondaryAccentColor = accentColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int baseTextColor = ThemeUtils.getThemeStyle(this, themeId);
			secondaryAccentColor = ThemeUtils.getAccentColor(baseTextColor, accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {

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

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is shown now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Playlist optionsPlaylist = playlist;

		// Shuffle choices leave doDefault true, so the base class also sees them. Repeat choices
		// are handled here only when a playlist exists and otherwise fall through to the base
		// class.
		boolean doDefault = true;
		Playlist.RepeatMode newRepeatMode = null;
		Playlist.ShuffleMode newShuffleMode = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			doDefault = false;
			break;
		case R.id.shuffle_mode_on:
			newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(newShuffleMode, null);
			doDefault = true;
			break;
		case R.id.shuffle_mode_off:
			newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(newShuffleMode, null);
			doDefault = true;
			break;
		case R.id.repeat_mode_all:
			if (optionsPlaylist != null) {
				newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeatMode, null);
				doDefault = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (optionsPlaylist != null) {
				newRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeatMode, null);
				doDefault = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (optionsPlaylist != null) {
				newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeatMode, null);
				doDefault = false;
			}
			break;
		case R.id.refresh:
			savePlaylistPosition();
			refreshPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio86839");
			Analytics.trackEvent("Radio", "Refresh", null);
			doDefault = false;
			break;
		case R.id.share: {
			// Share text comes first from the service's now-playing text, skipped when it equals
			// the no-track string, plus the uri of a remote item. Without a track in the service,
			// it is the description of the playlist's current item; with neither, it is a message
			// naming the app.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, currentTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {

				AudioItem currentItem = playlist.getCurrentItem();
				text = describeNowPlaying(currentItem);
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			doDefault = false;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			doDefault = false;
			break;
		}

		if (!doDefault) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the playlist cursor, takes the item from the adapter, hands the playlist to the
	 * service and sends PLAY with the index. trackTitleView is cleared so refreshPlaybackUi reads
	 * the new title. When the service is not bound yet, the same intent is used to bind and the
	 * method returns, and the UI is refreshed once the service connects.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * statusText is kept even without a view, so the title survives in the saved instance state.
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

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch so its callback does not post into a destroyed activity.
		TrackInfoTask2 task = trackInfoTask;
		if (task != null) {
			task.cancel(true);
			trackInfoTask = null;
		}
		getTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Radio86839_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		// The cache sync is cancelled here, then services are unbound, receivers unregistered and
		// view references dropped; onStart redoes each of these.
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

		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		hideRefreshSpinner();

		// onServiceConnected starts the blink again while paused.
		if (blinkController != null) {
			// The blink is stopped and the time left visible, because onServiceConnected starts
			// the blink again when the service is paused.
			blinkController.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type preference each time the screen becomes visible.
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Binding uses a START intent with player type 3; onServiceConnected finishes the
			// setup.
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev396765.app378077.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev396765.app378077.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheBound takes the result of bindService, so a bind that failed is not unbound in
			// onStop.
			cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when onStop has released the previous one,
		// so no receiver is registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app378077.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app378077.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date at once if the service is already bound.
		refreshPlaybackUi();

	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";

	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio86839_activity_title);

	}

	/**
	 * The manager loads the saved playlist file; maxAgeMillis is passed through as
	 * MAX_AGE_MILLISECS.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {

		Intent svcIntent = new Intent("com.mivorio.dev396765.app378077.Radio86839.PlaylistManager.action.LOAD", null, this,
				Radio86839_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.FILENAME", "Radio86839_playlist.json");
		svcIntent.putExtra("com.mivorio.dev396765.app378077.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(svcIntent);
	}

	/**
	 * Applies the mode to both this playlist and the service's playlist, then saves it under
	 * PLAYLIST_MODE. Menu choices pass no message, so no toast appears for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
		}

		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = newShuffleMode;
		}

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", newShuffleMode.name());
				prefsEdit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, while the local playlist field is set
	 * directly; the mode is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", newRepeatMode.name());
				prefsEdit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing new toasts.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing this screen's playlist; in every other case
		// the play button shows.
		boolean isPlayingOurPlaylist = isPlaying && isPlayingOurPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingOurPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingOurPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, an EXPANDED status expands the list again and a SAVED status
		// reloads the file with a one-day age limit. Other statuses start nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio86839_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				long maxAge = 1000 * 60 * 60 * 24;
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and current track each time the screen loses focus, for
		// setupTrackList to restore.
		savePlaylistPosition();
		retainedInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", getTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll is captured only while the info dialog is showing; the keys written
		// here match the ones onCreate reads.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		Intent intent;
		int viewId = v.getId();
		switch (viewId) {

		case R.id.play:

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play sends the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev396765.app378077.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev396765.app378077.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio86839");
			}
			break;
		case R.id.pause:

			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:

			// Previous and next go to the service while it plays this playlist. Otherwise they
			// only move the local cursor and redraw the list, and without a playlist they show a
			// toast.
			if (isPlayingOurPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			break;
		case R.id.next:
			if (isPlayingOurPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from
			// getShuffleMode, and reports the new mode in a toast.
			Playlist.ShuffleMode newShuffleMode = getShuffleMode();
			String toastMessage = null;
			if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastMessage = getString(R.string.audio_shuffle_is_on);
			} else {
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(newShuffleMode, toastMessage);
			break;
		case R.id.indicator_repeat:
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
			// missing playlist or mode counts as OFF.
			Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentRepeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the banner into the same content layout that onCreate uses.
		AdHelper.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
